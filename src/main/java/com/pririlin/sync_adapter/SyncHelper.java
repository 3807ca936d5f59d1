/*
 * Wraps ContentResolver for the AUTHORITY provider. requestSync packs the sync type and the
 * current profile id into extras flagged manual and expedited, and isSyncActive counts a pending
 * sync as active. startSync and isSyncing only forward to these two.
 */
package com.pririlin.sync_adapter;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.MyProfile;

/**
 * Asks the framework to run AppSyncAdapter for the stored profile's account, and tells whether a
 * sync of it is running or waiting. Sync types: 1 full, 2 profile and changes since the last
 * sync, 3 connections, 4 lessons, any other only uploads offline lessons.
 */
public final class SyncHelper {
    public static final String AUTHORITY = "com.pririlin.provider";

    /**
     * Does nothing when no profile is stored. AppSyncAdapter runs the request only while the
     * profile it names is still the stored one.
     */
    public static void requestSync(Context context, int syncType) {
        MyProfile profile = PririlinProviderDao.getProfile(context);
        if (profile == null) {
            return;
        }
        Bundle extras = new Bundle();
        // For example, requestSync(context, 3) with profile id 7 sends sync_extras 3 and
        // profile_id 7 under the stored account.
        extras.putInt("sync_extras", syncType);
        extras.putInt("profile_id", profile.id);
        // The manual flag makes the framework ignore the automatic-sync setting and any backoff.
        // The expedited flag moves the request ahead of other queued syncs.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(PririlinProviderDao.getAccount(context), AUTHORITY, extras);
    }

    public static void startSync(Context context, int syncType) {
        requestSync(context, syncType);
    }

    public static boolean isSyncActive(Context context) {
        Account account = PririlinProviderDao.getAccount(context);
        // A missing account reports false without asking the framework.
        return account != null
                && (ContentResolver.isSyncActive(account, AUTHORITY) || ContentResolver.isSyncPending(account, AUTHORITY));
    }

    public static boolean isSyncing(Context context) {
        return isSyncActive(context);
    }
}
