/*
 * Holds one support communication as six strings: its id, message, problem type, phone-side and
 * server-side dates, and status. The constructor fills every field at once in that order, and each
 * setter later overwrites one field without checks.
 */
package com.welnera.radioworld.models.support;

public class CommunicationsModel {

    private String mCommId;
    private String mMessage;
    private String mProblemType;
    private String mMobileDate;
    private String mAddedDate;
    private String mStatus;

    /**
     * All arguments are positional strings, so swapping two of them, for example MobileDate and
     * AddedDate, still compiles and goes unnoticed; nulls are stored as given.
     */
    public CommunicationsModel(String CommId, String Message, String ProblemType, String MobileDate, String AddedDate, String Status) {
        this.mCommId = CommId;
        this.mMessage = Message;
        this.mProblemType = ProblemType;
        this.mMobileDate = MobileDate;
        this.mAddedDate = AddedDate;
        this.mStatus = Status;
    }

    public String getCommId() {
        return mCommId;
    }

    public void setCommId(String CommId) {
        this.mCommId = CommId;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String Message) {
        this.mMessage = Message;
    }

    public String getProblemType() {
        return mProblemType;
    }

    public void setProblemType(String ProblemType) {
        this.mProblemType = ProblemType;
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

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String Status) {
        this.mStatus = Status;
    }
}
