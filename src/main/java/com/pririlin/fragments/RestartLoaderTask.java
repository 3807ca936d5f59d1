package com.pririlin.fragments;

import android.support.v4.app.q;

final class RestartLoaderTask implements Runnable {
    
    final SyncObserver observer;
    
    RestartLoaderTask(SyncObserver anObserver){
      observer=anObserver;
    }

    @Override
    public void run() {
        // The delayed task can run after the fragment is gone, so the restart is gated on isAlive.
        // Loader id 0 matches the one started with the view.
        boolean isAlive = observer.fragment.m();
        if (isAlive) {
            q.a(observer.fragment).
                    a(0, observer.fragment);
        }
    }
}
