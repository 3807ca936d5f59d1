/*
 * Passes each sync status change to the UI thread as a LessonSyncRunnable, which decides whether
 * the lesson list is loaded again.
 */
package com.pririlin.fragments.main;

import android.content.SyncStatusObserver;

final class LessonSyncObserver implements SyncStatusObserver
{
    final MyLessonsFragment fragment;

    LessonSyncObserver(MyLessonsFragment myLessonsFragment)
    {
        fragment = myLessonsFragment;
    }

    @Override
    public final void onStatusChanged(int which)
    {
        fragment.getActivity().runOnUiThread(new LessonSyncRunnable(this));
    }
}
