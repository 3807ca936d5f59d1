package com.google.firebase.iid;

/**
 * Stand-in for Firebase's InstanceIdResult (com.google.firebase.iid.InstanceIdResult): the
 * issued registration token.
 */
public interface InstanceIdResult {
    String getToken();
}
