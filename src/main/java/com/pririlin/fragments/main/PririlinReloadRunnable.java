package com.pririlin.fragments.main;

import android.support.v4.app.LoaderManager;

final class PririlinReloadRunnable implements Runnable
{
    PririlinReloadRunnable(PririlinSyncObserver observer)
    {
        this.observer = observer;
    }

    final PririlinSyncObserver observer;

    @Override
    public final void run()
    {
        // Uses loader id 0 with the fragment as callbacks, the same id that onCreateView
        // registers. The delayed post can run after the fragment is detached, so the reload is
        // skipped then.
        if (observer.fragment.isAdded()) {
            LoaderManager.getInstance(observer.fragment).initLoader(0, null, observer.fragment);
        }
    }
}
