/*
 * Locale helpers for formatting integers and for getting string resources in Arabic.
 */
package com.pririlin.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.text.DecimalFormat;
import java.util.Locale;

public final class ArabicUtils {

    /**
     * Uses the default locale's integer format with grouping, so 1234567 gives "1,234,567" under a
     * US locale.
     */
    public static String formatNumber(int i) {
        return DecimalFormat.getIntegerInstance().format(i);
    }

    // Builds resources for the Arabic locale; the context's configuration locale is set to Arabic as well
    public static Resources getArabicResources(Context context) {
        Configuration conf = context.getResources().getConfiguration();
        conf.locale = new Locale("ar");
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // Builds a new Resources object on each call, so callers pay that cost every time they
        // format.
        return new Resources(context.getAssets(), metrics, conf);
    }
}
