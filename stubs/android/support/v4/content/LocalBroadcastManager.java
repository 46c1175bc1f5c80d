/*
 * Stand-in for the support library's LocalBroadcastManager (no registry serves android.support):
 * delivers an intent to the receivers registered in this process whose filter matches it, on the
 * main thread.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class LocalBroadcastManager {

    private static LocalBroadcastManager sInstance;
    private final Context mAppContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<BroadcastReceiver> mReceivers = new ArrayList<>();
    private final ArrayList<IntentFilter> mFilters = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        mAppContext = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Each new application context replaces the instance and drops every registration. The
        // support library keeps one instance per process.
        if (sInstance == null || sInstance.mAppContext != appContext) {
            sInstance = new LocalBroadcastManager(appContext);
        }
        return sInstance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        mReceivers.add(receiver);
        mFilters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        int index;
        while ((index = mReceivers.indexOf(receiver)) >= 0) {
            mReceivers.remove(index);
            mFilters.remove(index);
        }
    }

    public synchronized boolean sendBroadcast(final Intent intent) {
        boolean delivered = false;
        for (int i = 0; i < mReceivers.size(); i++) {
            if (mFilters.get(i).match(mAppContext.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
                final BroadcastReceiver receiver = mReceivers.get(i);
                delivered = true;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (LocalBroadcastManager.this) {
                            if (!mReceivers.contains(receiver)) {
                                return;
                            }
                        }
                        receiver.onReceive(mAppContext, intent);
                    }
                });
            }
        }
        return delivered;
    }
}
