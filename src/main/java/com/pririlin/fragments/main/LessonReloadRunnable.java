/*
 * Hands loader id 0 back to the fragment's LoaderManager, with the fragment as callbacks, and only
 * while the fragment is still attached.
 */
package com.pririlin.fragments.main;

import android.support.v4.app.LoaderManager;

final class LessonReloadRunnable implements Runnable
{
    LessonReloadRunnable(LessonSyncObserver observer)
    {
        this.observer = observer;
    }

    final LessonSyncObserver observer;

    @Override
    public final void run()
    {
        if (observer.fragment.isAdded()){
            LoaderManager.getInstance(observer.fragment).initLoader(0, null, observer.fragment);
        }
    }
}
