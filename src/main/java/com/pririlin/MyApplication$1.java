package com.pririlin;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Dialog handler. Only the positive button logs out, and always with invalidAuthentication false.
 * Other buttons do nothing.
 */
final class MyApplication$1 implements DialogInterface.OnClickListener {
    final MyApplication application;
    final Activity activity;

    MyApplication$1(MyApplication application, Activity activity) {
        this.application = application;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            application.logout(activity, false);
        }
    }
}
