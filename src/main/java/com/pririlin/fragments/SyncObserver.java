package com.pririlin.fragments;

import android.content.SyncStatusObserver;

/**
 * Observer which is notified when the sync state changes.
 */
final class SyncObserver implements SyncStatusObserver {
  final ChatRoomsListFragment fragment;
  
  SyncObserver(ChatRoomsListFragment aFragment){
    fragment=aFragment;
  }
    /**
     * Every status change, whatever the which bits, leads to the same check on the UI thread.
     */
    @Override
    public void onStatusChanged(int which) {
        // Run on the UI thread so we can operate on views.
        fragment.getActivity().runOnUiThread(new SyncCheckTask(this));
    }
}
