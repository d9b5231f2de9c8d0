/*
 * Holds a language's name, code, count and image URL as strings, all set through setters after the
 * empty constructor. Only getLanguageName substitutes "" for a null or empty value, and it does
 * not trim; the other getters return whatever was stored, null included.
 */
package com.welnera.radioworld.models.language;

import android.text.TextUtils;

import java.io.Serializable;

public class LanguageModel implements Serializable {

    private String mLanguageName;
    private String mLanguageCode;
    /**
     * The count is kept as text, and this class never parses it into a number.
     */
    private String mLanguageCount;
    private String mLanguageImageUrl;

    public LanguageModel() {
    }

    public String getLanguageName() {
        if (TextUtils.isEmpty(mLanguageName)) {
            return "";
        } else {
            return mLanguageName;
        }
    }

    public String getLanguageCode() {
        return mLanguageCode;
    }

    public String getLanguageCount() {
        return mLanguageCount;
    }

    public String getLanguageImageUrl() {
        return mLanguageImageUrl;
    }

    public void setLanguageName(String mLanguageName) {
        this.mLanguageName = mLanguageName;
    }

    public void setLanguageCode(String mLanguageCode) {
        this.mLanguageCode = mLanguageCode;
    }

    public void setLanguageCount(String mLanguageCount) {
        this.mLanguageCount = mLanguageCount;
    }

    public void setLanguageImageUrl(String mLanguageImageUrl) {
        this.mLanguageImageUrl = mLanguageImageUrl;
    }
}
