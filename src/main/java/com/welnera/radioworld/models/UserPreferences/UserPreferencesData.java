/*
 * Wraps a JSONObject and reads its name, code, count and icon keys as strings, each returning ""
 * when the key is absent. The object is stored exactly as passed, so a null object makes every
 * getter throw NullPointerException.
 */
package com.welnera.radioworld.models.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPreferencesData {

    private JSONObject mObject;

    public UserPreferencesData(JSONObject object) {
        setObject(object);
    }

    public void setObject(JSONObject object) {
        this.mObject = object;
    }

    public JSONObject getObject() {
        return mObject;
    }

    public String getName() throws JSONException {
        return (getObject().has("name")) ? getObject().getString("name") : "";
    }

    public String getCode() throws JSONException {
        return (getObject().has("code")) ? getObject().getString("code") : "";
    }

    /**
     * getString converts a non-string value to text, so a numeric count of 5 reads as "5".
     */
    public String getCount() throws JSONException {
        return (getObject().has("count")) ? getObject().getString("count") : "";
    }

    public String getIcon() throws JSONException {
        return (getObject().has("icon")) ? getObject().getString("icon") : "";
    }
}
