/*
 * Plain holder for a user's name, fcmToken, avata and email strings.
 */
package com.welnera.radioworld.models.messages;

/**
 *
 * all property public
 *
 * */
public class User {

    public String name;
    public String fcmToken;
    public String avata;
    public String email;
}
