/*
 * Runs on the UI thread after a sync status change, and when no sync is active posts a
 * RestartLoaderTask 300 ms later on a Handler for the current thread.
 */
package com.pririlin.fragments;

import android.os.Handler;

import com.pririlin.sync_adapter.SyncHelper;

final class SyncCheckTask implements Runnable {

    final SyncObserver observer;
    
    SyncCheckTask(SyncObserver anObserver){
      observer=anObserver;
    }

    @Override
    public void run() {
        android.content.Context context = observer.fragment.getContext();
        boolean isSyncing = SyncHelper.isSyncActive(context);
        if (!isSyncing) {
            // Reload the chat rooms shortly after the sync has finished
            new Handler().
                    postDelayed(new RestartLoaderTask(observer),
                            300);
        }

    }
}
