/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (not served at a fitting version): a push
 * with its sender and data map. Whoever delivers a push builds one with the public constructor.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String mFrom;
    private final Map<String, String> mData;

    public RemoteMessage(String from, Map<String, String> data) {
        mFrom = from;
        mData = new HashMap<>(data);
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
