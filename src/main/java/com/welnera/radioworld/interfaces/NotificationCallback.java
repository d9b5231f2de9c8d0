/*
 * Tells the player about the play, stop, close and share actions taken in its notification.
 */
package com.welnera.radioworld.interfaces;

public  interface NotificationCallback {
    void onNotificationPlay();

    void onNotificationStop();

    void onNotificationDestroy();

    void onNotificationShare();
}
