/*
 * Stand-in for Firebase Realtime Database's Query (part of the in-process database in
 * FirebaseDatabase): a location, optionally with only the last n of its children (in key order);
 * listeners are added and removed here.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseDatabase mDatabase;
    final List<String> mPath;
    private final int mLimitToLast;

    Query(FirebaseDatabase database, List<String> path, int limitToLast) {
        mDatabase = database;
        mPath = path;
        mLimitToLast = limitToLast;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mDatabase.addValueListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        mDatabase.addValueListener(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        mDatabase.addChildListener(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        mDatabase.removeListener(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        mDatabase.removeListener(listener);
    }

    public Query limitToLast(int limit) {
        return new Query(mDatabase, mPath, limit);
    }

    String getLastKey() {
        return mPath.isEmpty() ? null : mPath.get(mPath.size() - 1);
    }

    /** The last children of the node within this query's limit; the node itself without one. */
    Object select(Object node) {
        if (!(node instanceof Map) || mLimitToLast <= 0) {
            return node;
        }
        List<Map.Entry<String, Object>> entries = new ArrayList<>(DataConverter.<Map<String, Object>>cast(node).entrySet());
        if (entries.size() > mLimitToLast) {
            entries = entries.subList(entries.size() - mLimitToLast, entries.size());
        }
        Map<String, Object> selected = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries) {
            selected.put(entry.getKey(), entry.getValue());
        }
        return selected;
    }
}
