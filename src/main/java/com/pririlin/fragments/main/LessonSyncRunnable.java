/*
 * Runs on the UI thread and, once no sync is running, schedules a LessonReloadRunnable 300 ms
 * later on a Handler for that thread.
 */
package com.pririlin.fragments.main;

import android.os.Handler;

import com.pririlin.sync_adapter.SyncHelper;

final class LessonSyncRunnable implements Runnable
{
    LessonSyncRunnable(LessonSyncObserver observer)
    {
        this.observer = observer;
    }

    final LessonSyncObserver observer;

    @Override
    public final void run()
    {
        if (!SyncHelper.isSyncing(observer.fragment.getContext()))
        {
            (new Handler()).postDelayed(new LessonReloadRunnable(observer), 300L);
        }
    }
}
