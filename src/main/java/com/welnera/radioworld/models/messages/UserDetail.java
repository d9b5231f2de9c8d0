/*
 * Parses a JSON string into a JSONObject and exposes user id, social id, image, name, email, login
 * type and gender as strings. Each getter returns "" when its key is absent and otherwise the
 * value from getString. Parsing happens once, in the constructor or in setUserObject, and the
 * getters only read the held object.
 */
package com.welnera.radioworld.models.messages;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetail {

    private JSONObject mUserObject;

    /**
     * Malformed JSON is printed and swallowed. mUserObject then holds an empty object, and every
     * getter returns "".
     */
    public UserDetail(String stringData) {
        try {
            setUserObject(stringData);
        } catch (JSONException e) {
            e.printStackTrace();
            mUserObject = new JSONObject();
        }
    }

    public JSONObject getUserObject() {
        return mUserObject;
    }

    /**
     * Builds the new object before assigning it, so a JSONException thrown on bad input leaves the
     * previously held object unchanged.
     */
    public void setUserObject(String stringData) throws JSONException {
        this.mUserObject = new JSONObject(stringData);
    }

    /**
     * getString converts non-string values to text, so a numeric user_id of 7 reads as "7".
     */
    public String getUserId() throws JSONException {
        return (getUserObject().has("user_id")) ? getUserObject().getString("user_id") : "";
    }

    public String getUserSocialId() throws JSONException {
        return (getUserObject().has("user_social_id")) ? getUserObject().getString("user_social_id") : "";
    }

    public String getUserImage() throws JSONException {
        return (getUserObject().has("user_image")) ? getUserObject().getString("user_image") : "";
    }

    public String getUserName() throws JSONException {
        return (getUserObject().has("user_name")) ? getUserObject().getString("user_name") : "";
    }

    public String getUserEmail() throws JSONException {
        return (getUserObject().has("user_email")) ? getUserObject().getString("user_email") : "";
    }

    public String getUserLoginType() throws JSONException {
        return (getUserObject().has("user_login_type")) ? getUserObject().getString("user_login_type") : "";
    }

    public String getUserGender() throws JSONException {
        return (getUserObject().has("user_gender")) ? getUserObject().getString("user_gender") : "";
    }
}
