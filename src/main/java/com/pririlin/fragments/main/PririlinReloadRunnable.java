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
        // registers.
        LoaderManager.getInstance(observer.fragment).initLoader(0, null, observer.fragment);
    }
}
