/*
 * Holds a list of Recent entries that starts empty; getMessagesData returns that same list, so
 * callers fill it directly.
 */
package com.welnera.radioworld.models.messages;

import java.util.ArrayList;
import java.util.List;

public class GroupMessages {

    private List<Recent> messagesData;

    public GroupMessages() {
        messagesData = new ArrayList<>();
    }

    public List<Recent> getMessagesData() {
        return messagesData;
    }
}
