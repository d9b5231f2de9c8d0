/*
 * Mutable holder for one chat message on the read side, with an empty constructor and a getter and
 * setter per field so it can be filled property by property.
 */
package com.welnera.radioworld.models.messages;

/**
 * A chat message as read back from message/<stationId>. The push key is not stored in the value;
 * the reader copies it in with setMessage_id.
 */
public class Messages {

    private String message_id;
    private String text;
    private String idSender;
    private String idReceiver;
    /**
     * Unlike Recent, which uses a nullable Long, this is a primitive, so an absent value reads as
     * 0.
     */
    private long isAdmin;
    /**
     * A plain long whose unit is whatever the writer put in Recent's timestamp.
     */
    private long timestamp;
    private String userImage;
    private String userName;

    /**
     * Kept explicit and empty so a mapper can create an instance before calling the setters.
     */
    public Messages() {
    }

    public String getMessage_id() {
        return message_id;
    }

    public void setMessage_id(String message_id) {
        this.message_id = message_id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getIdSender() {
        return idSender;
    }

    public void setIdSender(String idSender) {
        this.idSender = idSender;
    }

    public String getIdReceiver() {
        return idReceiver;
    }

    public void setIdReceiver(String idReceiver) {
        this.idReceiver = idReceiver;
    }

    public long getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(long isAdmin) {
        this.isAdmin = isAdmin;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getUserImage() {
        return userImage;
    }

    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
