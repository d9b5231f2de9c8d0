/*
 * Serializable pair of a call sign name and code. Both getters return "" when the value is null or
 * empty and otherwise trim it, so " abc " reads back as "abc". The setters store the raw text
 * unchanged.
 */
package com.welnera.radioworld.models;

import android.text.TextUtils;

import java.io.Serializable;

public class SearchCallSignModel implements Serializable {

    private String callSignName;
    private String callSignCode;


    public String getCallSignName() {

        if(TextUtils.isEmpty(callSignName))
            return "";
        return callSignName.trim();
    }

    public void setCallSignName(String callSignName) {
        this.callSignName = callSignName;
    }

    public String getCallSignCode() {

        if(TextUtils.isEmpty(callSignCode))
            return "";
        return callSignCode.trim();
    }

    public void setCallSignCode(String callSignCode) {
        this.callSignCode = callSignCode;
    }
}
