/*
 * Posts a PririlinSyncRunnable to the UI thread on each sync status change, and that runnable
 * decides whether to reload.
 */
package com.pririlin.fragments.main;

import android.content.SyncStatusObserver;

final class PririlinSyncObserver implements SyncStatusObserver
{
    final PririlinListFragment fragment;

    PririlinSyncObserver(PririlinListFragment pririlinListFragment)
    {
        fragment = pririlinListFragment;
    }

    @Override
    public final void onStatusChanged(int which)
    {
        fragment.getActivity().runOnUiThread(new PririlinSyncRunnable(this));
    }
}
