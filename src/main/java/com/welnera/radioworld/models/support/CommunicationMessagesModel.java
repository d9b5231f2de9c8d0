/*
 * Holds one message of a support conversation as plain strings: who sent it (name, image, id,
 * poster), which conversation and message it belongs to, its phone-side and server-side dates, an
 * action and a value, the text, and a station's id, name and image. No logic or validation runs
 * here. Every field stays null until its setter is called, since there is no constructor, and each
 * setter simply overwrites its field.
 */
package com.welnera.radioworld.models.support;

public class CommunicationMessagesModel {

    private String mUserName;
    private String mUserImage;
    private String mUserId;
    private String mMessageId;
    private String mCommunicationId;
    private String mPostedBy;
    /**
     * Both dates are kept as the strings they were given; nothing here parses or compares them, so
     * any format checks are up to the caller.
     */
    private String mMobileDate;
    private String mAddedDate;
    /**
     * mAction and mValue are stored independently of each other; nothing here ties a value to a
     * particular action.
     */
    private String mAction;
    private String mValue;
    private String mMessage;
    private String mStationId;
    private String mStationName;
    private String mStationImage;

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String UserName) {
        this.mUserName = UserName;
    }

    /**
     * The user image getter is named getmUserImage while its setter is setUserImage, so callers
     * must use exactly these names.
     */
    public String getmUserImage() {
        return mUserImage;
    }

    public void setUserImage(String UserImage) {
        this.mUserImage = UserImage;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String UserId) {
        this.mUserId = UserId;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String MessageId) {
        this.mMessageId = MessageId;
    }

    public String getCommunicationId() {
        return mCommunicationId;
    }

    public void setCommunicationId(String CommunicationId) {
        this.mCommunicationId = CommunicationId;
    }

    public String getPostedBy() {
        return mPostedBy;
    }

    public void setPostedBy(String PostedBy) {
        this.mPostedBy = PostedBy;
    }

    public String getMobileDate() {
        return mMobileDate;
    }

    public void setMobileDate(String MobileDate) {
        this.mMobileDate = MobileDate;
    }

    public String getAddedDate() {
        return mAddedDate;
    }

    public void setAddedDate(String AddedDate) {
        this.mAddedDate = AddedDate;
    }

    public String getAction() {
        return mAction;
    }

    public void setAction(String Action) {
        this.mAction = Action;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String Value) {
        this.mValue = Value;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String Message) {
        this.mMessage = Message;
    }

    public String getStationId() {
        return mStationId;
    }

    public void setStationId(String StationId) {
        this.mStationId = StationId;
    }

    public String getStationName() {
        return mStationName;
    }

    public void setStationName(String StationName) {
        this.mStationName = StationName;
    }

    public String getStationImage() {
        return mStationImage;
    }

    public void setStationImage(String StationImage) {
        this.mStationImage = StationImage;
    }
}
