/*
 * Carries the same fields as Messages minus message_id, because the key is not part of the stored
 * value.
 */
package com.welnera.radioworld.models.messages;

/**
 * A chat message as it is written under message/<stationId>. The getters name the stored keys.
 */
public class Recent {

    private String text;
    private String idSender;
    private String idReceiver;
    /**
     * A boxed Long, so it can be left null; a null is not turned into 0 here, unlike the primitive
     * in Messages.
     */
    private Long isAdmin;
    /**
     * Primitive, so if never set it stays 0.
     */
    private long timestamp;
    private String userImage;
    private String userName;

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

    /**
     * Returns null when isAdmin was never set; callers that unbox it must handle that.
     */
    public Long getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(Long isAdmin) {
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
