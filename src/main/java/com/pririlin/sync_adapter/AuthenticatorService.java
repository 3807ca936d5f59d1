/*
 * Creates one AccountAuthenticator when the service starts and returns its binder to every client
 * that binds.
 */
package com.pririlin.sync_adapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the framework the authenticator of the "pririlin.com" accounts.
 */
public class AuthenticatorService extends Service {

    private AccountAuthenticator authenticator;

    @Override public void onCreate() {
        // onCreate runs before onBind, so the field is set by the time a binder is requested.
        authenticator = new AccountAuthenticator(this);
    }

    @Override public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
