/*
 * Runs on the UI thread and does nothing while showAll is true; otherwise, once no sync is
 * running, it schedules a PririlinReloadRunnable 300 ms later.
 */
package com.pririlin.fragments.main;

import android.os.Handler;

import com.pririlin.sync_adapter.SyncHelper;

final class PririlinSyncRunnable implements Runnable
{
    PririlinSyncRunnable(PririlinSyncObserver observer)
    {
        this.observer = observer;
    }

    final PririlinSyncObserver observer;

    @Override
    public final void run()
    {
        if (observer.fragment.showAll)
        {
            return;
        }

        if (!SyncHelper.isSyncing(observer.fragment.getContext()))
        {
            (new Handler()).postDelayed(new PririlinReloadRunnable(observer), 300L);
        }
    }
}
