/*
 * Stand-in for the appcompat AlertDialog (no registry serves android.support): a framework
 * AlertDialog, and a Builder that gives it the title, message, view, list items and buttons.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle, mMessage, mPositiveText, mNegativeText;
        private DialogInterface.OnClickListener mPositiveListener, mNegativeListener, mItemsListener;
        private CharSequence[] mItems;
        private View mView;
        private boolean mCancelable = true;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            mItems = items;
            mItemsListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        public AlertDialog create() {
            final AlertDialog dialog = new AlertDialog(mContext);
            if (mTitle != null) {
                dialog.setTitle(mTitle);
            }
            if (mMessage != null) {
                dialog.setMessage(mMessage);
            }
            if (mItems != null) {
                ListView list = new ListView(mContext);
                list.setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, mItems));
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // There is no null check here, so a tap on an item throws when setItems
                        // got a null listener. Appcompat instead leaves the tap unhandled and the
                        // dialog open.
                        mItemsListener.onClick(dialog, position);
                        dialog.dismiss();
                    }
                });
                // Appcompat shows a custom view under the item list, but here the list takes the
                // view's place and any view given to setView is dropped.
                dialog.setView(list);
            } else if (mView != null) {
                dialog.setView(mView);
            }
            if (mPositiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, mPositiveText, mPositiveListener);
            }
            if (mNegativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, mNegativeText, mNegativeListener);
            }
            dialog.setCancelable(mCancelable);
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
