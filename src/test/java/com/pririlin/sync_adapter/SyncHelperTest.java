package com.pririlin.sync_adapter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.google.gson.Gson;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.MyProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

/** A requested sync is one that AppSyncAdapter runs (the host's part is played here). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncHelperTest {

    @Test
    public void requestedSyncRunsForTheStoredProfile() {
        Application ctx = RuntimeEnvironment.getApplication();
        PririlinProviderDao.saveProfile(ctx, new Gson().fromJson(
                "{id:7,email:'t@x.com',firstname:'a',lastname:'b',usertype:2,picture:'',phonenumber:'',apikey:'K'}",
                MyProfile.class));
        SyncHelper.requestSync(ctx, 5);
        Account account = PririlinProviderDao.getAccount(ctx);
        Bundle extras = ShadowContentResolver.getStatus(account, "com.pririlin.provider").syncExtras;

        new AppSyncAdapter(ctx).onPerformSync(account, extras, "com.pririlin.provider", null, new SyncResult());
        Intent last = shadowOf(ctx).getBroadcastIntents().get(shadowOf(ctx).getBroadcastIntents().size() - 1);
        assertEquals("com.pririlin.ACTION_FINISHED_SYNC", last.getAction());
    }
}
