/*
 * Calls initLoader with id 0 on the observer's chat rooms fragment, but only while that fragment
 * is still added to its activity.
 */
package com.pririlin.fragments;

import android.support.v4.app.LoaderManager;

final class RestartLoaderTask implements Runnable {
    
    final SyncObserver observer;
    
    RestartLoaderTask(SyncObserver anObserver){
      observer=anObserver;
    }

    @Override
    public void run() {
        boolean isAlive = observer.fragment.isAdded();
        if (isAlive) {
            LoaderManager.getInstance(observer.fragment).
                    initLoader(0, null, observer.fragment);
        }
    }
}
