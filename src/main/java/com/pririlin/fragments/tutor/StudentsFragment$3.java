package com.pririlin.fragments.tutor;

/**
 * Scrolls the students fragment's scroll view back to the top.
 */
public final class StudentsFragment$3 implements Runnable {
    final StudentsFragment fragment;

    public StudentsFragment$3(StudentsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.scrollView.scrollTo(0, 0);
    }
}
