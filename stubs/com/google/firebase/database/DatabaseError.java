/*
 * Stand-in for Firebase Realtime Database's DatabaseError. The in-process database never cancels a
 * listener, so nothing creates one.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final int mCode;
    private final String mMessage;

    DatabaseError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
