package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Firebase instance id (com.google.firebase.iid.FirebaseInstanceId), on a device
 * with Play services: a registration token is always issued; deleting the instance id makes the
 * next request issue a new one.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * This only clears the token, while the real call does blocking network work and must not run
     * on the main thread.
     */
    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        final String issued = token;
        return new Task<InstanceIdResult>(new InstanceIdResult() {
            @Override
            public String getToken() {
                return issued;
            }
        });
    }
}
