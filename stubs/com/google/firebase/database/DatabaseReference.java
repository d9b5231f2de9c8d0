/*
 * Stand-in for Firebase Realtime Database's DatabaseReference (part of the in-process database in
 * FirebaseDatabase): a location in the tree that can be written; every write completes at once.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, 0);
    }

    public DatabaseReference child(String path) {
        List<String> childPath = new ArrayList<>(mPath);
        childPath.addAll(FirebaseDatabase.split(path));
        return new DatabaseReference(mDatabase, childPath);
    }

    /** A child under a new key; keys made later sort after it. */
    public DatabaseReference push() {
        return child(mDatabase.nextPushKey());
    }

    public String getKey() {
        return getLastKey();
    }

    public Task<Void> setValue(Object value) {
        mDatabase.write(mPath, DataConverter.toData(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
