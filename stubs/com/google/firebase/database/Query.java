/*
 * Stand-in for Firebase Realtime Database's Query (part of the in-process database in
 * FirebaseDatabase): a location, optionally with its children ordered by a child value and/or
 * only the last n of them; listeners are added and removed here.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseDatabase mDatabase;
    final List<String> mPath;
    private final List<String> mOrderByChild;
    private final int mLimitToLast;

    Query(FirebaseDatabase database, List<String> path, List<String> orderByChild, int limitToLast) {
        mDatabase = database;
        mPath = path;
        mOrderByChild = orderByChild;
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

    public Query orderByChild(String path) {
        return new Query(mDatabase, mPath, FirebaseDatabase.split(path), mLimitToLast);
    }

    public Query limitToLast(int limit) {
        return new Query(mDatabase, mPath, mOrderByChild, limit);
    }

    String getLastKey() {
        return mPath.isEmpty() ? null : mPath.get(mPath.size() - 1);
    }

    /** The node's children in this query's order and limit; the node itself without either. */
    Object select(Object node) {
        if (!(node instanceof Map) || (mOrderByChild == null && mLimitToLast <= 0)) {
            return node;
        }
        List<Map.Entry<String, Object>> entries = new ArrayList<>(DataConverter.<Map<String, Object>>cast(node).entrySet());
        if (mOrderByChild != null) {
            Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int result = compareValues(FirebaseDatabase.get(a.getValue(), mOrderByChild),
                            FirebaseDatabase.get(b.getValue(), mOrderByChild));
                    return result != 0 ? result : FirebaseDatabase.KEY_ORDER.compare(a.getKey(), b.getKey());
                }
            });
        }
        if (mLimitToLast > 0 && entries.size() > mLimitToLast) {
            entries = entries.subList(entries.size() - mLimitToLast, entries.size());
        }
        Map<String, Object> selected = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries) {
            selected.put(entry.getKey(), entry.getValue());
        }
        return selected;
    }

    /** Missing values first, then false, true, numbers, strings, and objects last. */
    private static int compareValues(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return rankA - rankB;
        } else if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        } else if (value instanceof Number) {
            return 3;
        } else if (value instanceof String) {
            return 4;
        }
        return 5;
    }
}
