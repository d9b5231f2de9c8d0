/*
 * Stand-in for Firebase Realtime Database's DataSnapshot (part of the in-process database in
 * FirebaseDatabase): the value at a location when an event fired.
 */
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {

    private final String mKey;
    private final Object mData;

    DataSnapshot(String key, Object data) {
        mKey = key;
        mData = data;
    }

    public String getKey() {
        return mKey;
    }

    public boolean exists() {
        return mData != null;
    }

    /** Maps as HashMap, maps with keys 0..n as ArrayList, numbers as Long or Double. */
    public Object getValue() {
        return DataConverter.toPlain(mData);
    }

    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(DataConverter.convert(DataConverter.toPlain(mData), valueType));
    }

    public long getChildrenCount() {
        return mData instanceof Map ? ((Map<?, ?>) mData).size() : 0;
    }
}
