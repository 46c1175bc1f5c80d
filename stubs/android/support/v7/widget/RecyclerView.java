/*
 * Stand-in for the RecyclerView library (no registry serves android.support): a scrolling list
 * that shows one view per adapter item, made by the adapter's view holders, and follows
 * notifyItemChanged / notifyItemRemoved.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public class RecyclerView extends ScrollView {

    public static final int NO_POSITION = -1;

    private final LinearLayout mItems;
    private final ArrayList<ViewHolder> mHolders = new ArrayList<>();
    private Adapter mAdapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItems = new LinearLayout(context);
        mItems.setOrientation(LinearLayout.VERTICAL);
        addView(mItems, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** The items always stand in one vertical list. */
    public void setLayoutManager(LayoutManager layoutManager) {
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.mRecyclerView = null;
        }
        mAdapter = adapter;
        mItems.removeAllViews();
        mHolders.clear();
        if (adapter != null) {
            adapter.mRecyclerView = this;
            // All items are created and bound here, inside setAdapter, whereas the library does
            // this later in its layout pass.
            for (int i = 0; i < adapter.getItemCount(); i++) {
                insertItem(i);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void insertItem(int position) {
        // Every item gets its own holder, none is reused, and viewType is always 0. The library
        // creates holders only for visible items, recycles them and passes getItemViewType's
        // value.
        ViewHolder holder = mAdapter.onCreateViewHolder(mItems, 0);
        holder.mRecyclerView = this;
        mHolders.add(position, holder);
        mItems.addView(holder.itemView, position);
        mAdapter.onBindViewHolder(holder, position);
    }

    @SuppressWarnings("unchecked")
    private void itemChanged(int position) {
        if (position >= 0 && position < mHolders.size()) {
            mAdapter.onBindViewHolder(mHolders.get(position), position);
        }
    }

    private void itemRemoved(int position) {
        if (position >= 0 && position < mHolders.size()) {
            mHolders.remove(position).mRecyclerView = null;
            mItems.removeViewAt(position);
        }
    }

    public abstract static class LayoutManager {
    }

    public abstract static class ViewHolder {
        public final View itemView;
        private RecyclerView mRecyclerView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return mRecyclerView == null ? NO_POSITION : mRecyclerView.mHolders.indexOf(this);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView mRecyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyItemChanged(int position) {
            if (mRecyclerView != null) {
                mRecyclerView.itemChanged(position);
            }
        }

        public final void notifyItemRemoved(int position) {
            if (mRecyclerView != null) {
                mRecyclerView.itemRemoved(position);
            }
        }
    }
}
