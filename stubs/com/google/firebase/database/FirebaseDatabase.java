/*
 * Stand-in for Firebase Realtime Database (the server is not available): a small working database
 * in this process. It keeps one tree of values (maps with ordered keys; strings, booleans, longs,
 * doubles as leaves), makes time-ordered push keys, and tells value and child listeners about
 * changes on the main looper. ".info/connected" is true while online (goOnline/goOffline); writes
 * apply either way, as they would to the local cache.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    /** Integer keys first, in numeric order, then the other keys in string order. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInt(a);
            Integer y = asInt(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            } else if (x != null || y != null) {
                return x != null ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    private static FirebaseDatabase sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> mRegistrations = new ArrayList<>();
    private final Random mRandom = new Random();
    private Object mRoot;
    private boolean mOnline = true;
    private long mPushSequence;

    private FirebaseDatabase() {
    }

    /**
     * Needs no setup here, while the real getInstance throws IllegalStateException when the
     * default FirebaseApp has not been initialized.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    public synchronized void goOnline() {
        mOnline = true;
        dispatchChanges();
    }

    public synchronized void goOffline() {
        mOnline = false;
        dispatchChanges();
    }

    /**
     * Keys are not checked here, whereas the real client rejects keys containing '.', '#', '$',
     * '[' or ']'.
     */
    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    static Integer asInt(String key) {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Returns a copy of node with value at path; maps on the way are copied, never changed. */
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            copy.putAll(DataConverter.<Map<String, Object>>cast(node));
        }
        String key = path.get(index);
        Object child = put(copy.get(key), path, index + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    synchronized void write(List<String> path, Object data) {
        // A write under .info is dropped without error here, while the real client rejects writes
        // to .info locations.
        if (path.isEmpty() || !path.get(0).equals(".info")) {
            mRoot = put(mRoot, path, 0, data);
            dispatchChanges();
        }
    }

    synchronized Object read(Query query) {
        Object node;
        if (!query.mPath.isEmpty() && query.mPath.get(0).equals(".info")) {
            TreeMap<String, Object> info = new TreeMap<>(KEY_ORDER);
            // Only .info/connected exists here, whereas the real client also serves other .info
            // entries such as serverTimeOffset.
            info.put("connected", mOnline);
            node = get(info, query.mPath.subList(1, query.mPath.size()));
        } else {
            node = get(mRoot, query.mPath);
        }
        return query.select(node);
    }

    synchronized String nextPushKey() {
        long time = System.currentTimeMillis();
        long sequence = ++mPushSequence;
        long random = mRandom.nextLong() & Long.MAX_VALUE;
        // Real push keys are also 20 characters of this alphabet, led by 8 time characters, but
        // their other 12 are random and only incremented within the same millisecond; here 6 come
        // from a per-process counter and 6 from the low 36 bits of a random long.
        return encode(time, 8) + encode(sequence, 6) + encode(random, 6);
    }

    private static String encode(long value, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (value % 64));
            value /= 64;
        }
        return new String(chars);
    }

    synchronized void addValueListener(Query query, final ValueEventListener listener, boolean once) {
        final Object data = read(query);
        final String key = query.getLastKey();
        final Registration registration = new Registration(query, listener, null, data);
        if (!once) {
            mRegistrations.add(registration);
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!registration.mRemoved) {
                    listener.onDataChange(new DataSnapshot(key, data));
                }
            }
        });
    }

    synchronized void addChildListener(Query query, ChildEventListener listener) {
        Registration registration = new Registration(query, null, listener, new LinkedHashMap<String, Object>());
        mRegistrations.add(registration);
        dispatchChildren(registration, read(query));
    }

    synchronized void removeListener(Object listener) {
        for (Iterator<Registration> it = mRegistrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.mValueListener == listener || registration.mChildListener == listener) {
                registration.mRemoved = true;
                it.remove();
            }
        }
    }

    private void dispatchChanges() {
        for (final Registration registration : mRegistrations) {
            final Object data = read(registration.mQuery);
            if (registration.mChildListener != null) {
                dispatchChildren(registration, data);
            } else if (!same(data, registration.mLast)) {
                registration.mLast = data;
                final String key = registration.mQuery.getLastKey();
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!registration.mRemoved) {
                            registration.mValueListener.onDataChange(new DataSnapshot(key, data));
                        }
                    }
                });
            }
        }
    }

    /** Compares the children now with the ones last told to the listener and posts the changes. */
    private void dispatchChildren(final Registration registration, Object data) {
        final Map<String, Object> before = DataConverter.cast(registration.mLast);
        final Map<String, Object> after = new LinkedHashMap<>();
        if (data instanceof Map) {
            after.putAll(DataConverter.<Map<String, Object>>cast(data));
        }
        registration.mLast = after;
        if (before.equals(after)) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                ChildEventListener listener = registration.mChildListener;
                for (Map.Entry<String, Object> entry : before.entrySet()) {
                    if (!registration.mRemoved && !after.containsKey(entry.getKey())) {
                        listener.onChildRemoved(new DataSnapshot(entry.getKey(), entry.getValue()));
                    }
                }
                String previousKey = null;
                for (Map.Entry<String, Object> entry : after.entrySet()) {
                    DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
                    if (registration.mRemoved) {
                        return;
                    } else if (!before.containsKey(entry.getKey())) {
                        listener.onChildAdded(snapshot, previousKey);
                    } else if (!entry.getValue().equals(before.get(entry.getKey()))) {
                        listener.onChildChanged(snapshot, previousKey);
                    }
                    previousKey = entry.getKey();
                }
            }
        });
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static class Registration {

        final Query mQuery;
        final ValueEventListener mValueListener;
        final ChildEventListener mChildListener;
        Object mLast;
        volatile boolean mRemoved;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener, Object last) {
            mQuery = query;
            mValueListener = valueListener;
            mChildListener = childListener;
            mLast = last;
        }
    }
}
