package com.google.firebase.messaging;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;

import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's RemoteMessage
 * (com.google.firebase.messaging.RemoteMessage): a push, held as its raw Bundle.
 */
public class RemoteMessage {
    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    /**
     * The message's String values, without the keys that FCM adds ("google.*", "gcm.*", "from",
     * "message_type", "collapse_key").
     */
    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> dataMap = new ArrayMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    dataMap.put(key, (String) value);
                }
            }
            data = dataMap;
        }
        return data;
    }
}
