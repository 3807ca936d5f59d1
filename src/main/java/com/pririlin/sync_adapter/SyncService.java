package com.pririlin.sync_adapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {

  private static AppSyncAdapter syncAdapter = null;
  private static final Object lock = new Object();

  @Override public void onCreate() {
    // The lock makes the check-and-create atomic, so every instance of the service in the process
    // shares one AppSyncAdapter.
    synchronized (lock) {
      if (syncAdapter == null) {
        // Construct a sync adapter with lifetime pinned to the sync adapter service classes'
        syncAdapter = new AppSyncAdapter(getApplicationContext());
      }
    }
    // Nothing more to do
  }

  @Override public IBinder onBind(Intent intent) {
    // Return the binder to sync adapter thread
    return syncAdapter.getSyncAdapterBinder();
  }
}
