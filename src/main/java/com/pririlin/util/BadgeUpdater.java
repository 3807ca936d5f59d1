package com.pririlin.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.MyProfile;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Helper class for updating application badge count.
 */
public final class BadgeUpdater {
    
    /**
     * Updates the application badge with current unread count.
     * Combines connection notifications, lesson notifications, and unread messages.
     * 
     * @param context Application context
     * @param user The current user profile (null-safe)
     */
    public static void updateBadgeCount(Context context, MyProfile user) {
        if (user == null) {
            // Without a profile the badge is left unchanged, not cleared.
            return;
        }
        
        SharedPreferences prefs = context.getSharedPreferences(
            "PRIRILIN_PREFERENCE", Context.MODE_PRIVATE);
        int connectionCount = prefs.getInt("CONNECTION_NOTIFICATION_COUNT", 0);
        int lessonCount = prefs.getInt("LESSON_NOTIFICATION_COUNT", 0);
        int messageCount = PririlinProviderDao.countUnreadMessages(context, user.id);
        // The sum has no upper bound. A total of 0 is still passed on, and ShortcutBadger then
        // removes the badge.
        int totalCount = connectionCount + lessonCount + messageCount;
        
        ShortcutBadger.applyCount(context, totalCount);
    }
}
