/*
 * Holds per-screen lists as copies: each list setter stores a fresh ArrayList and each list getter
 * returns another, so changing a returned list does not change the stored one, and a null list
 * reads back as empty. The search suggestion lists and the chat station are instead kept and
 * returned by reference. The merge methods append new items to a stored list. The recently
 * accessed part reads a type's JSON string from PreferenceHelper, parses it into JSONObject
 * entries, edits them and writes the whole array back through store.
 */
package com.welnera.radioworld.utils;

import android.content.Context;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.models.SearchCallSignModel;
import com.welnera.radioworld.models.SearchGenreModel;
import com.welnera.radioworld.models.SearchLocationModel;
import com.welnera.radioworld.models.StationModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Hands lists loaded by one screen to the next, and keeps the user's recently accessed countries,
 * genres and languages. The recently accessed entries are stored as a JSON array of
 * {name, code, count, icon}, kept in ascending order of count, so the most used one is last.
 */
public class ApiDataHelper {

    /**
     * The three type strings that getStored and store accept; callers must pass exactly these,
     * case included.
     */
    private static final String TYPE_COUNTRIES = "Countries";
    private static final String TYPE_GENRE = "Genre";
    private static final String TYPE_LANGUAGE = "Language";

    private List<Object> mStationList;
    private List<Object> mStationStateList;
    private List<Object> mStationFiltersList;
    private List<Object> mCountryList;
    private List<Object> mGenreList;
    private List<Object> mGenreStationList;
    private List<Object> mLanguageList;
    private List<Object> mLanguageStationList;
    private List<Object> mRecommendedStationList;
    private List<Object> mPodCastList;
    private List<Object> mSearchedStationList;
    /**
     * Held by reference, unlike the lists, so changes to the model are seen by whoever set it.
     */
    private StationModel mChatStationModel;
    private String mReportedStationId;
    private List<SearchLocationModel> mLocationData;
    private List<SearchGenreModel> mGenreData;
    private List<SearchCallSignModel> mCallSignData;

    /**
     * Not a singleton of its own: every call returns the one held by the application object.
     */
    public static ApiDataHelper getInstance() {
        return AppApplication.getInstance().getApiDataHelper();
    }

    /**
     * A null input gives an empty list, so getters built on this never return null; the copy is
     * shallow, so the elements themselves are shared.
     */
    private static List<Object> copy(List<?> list) {
        return list == null ? new ArrayList<Object>() : new ArrayList<Object>(list);
    }

    private static List<Object> merge(List<Object> target, List<?> list) {
        // Builds a new list from the stored one plus the new items; for example 20 stored and 10
        // new give 30 in their original order, and a null list adds nothing.
        List<Object> merged = copy(target);
        if (list != null)
            merged.addAll(list);
        return merged;
    }

    public void setStationList(List<?> list) {
        mStationList = copy(list);
    }

    public List getStationList() {
        return copy(mStationList);
    }

    public void mergeStationList(List<?> list) {
        mStationList = merge(mStationList, list);
    }

    /**
     * False both before any set and after an empty list was set.
     */
    public boolean isStationListAvailable() {
        return mStationList != null && !mStationList.isEmpty();
    }

    public void setStationStateList(List<?> list) {
        mStationStateList = copy(list);
    }

    public List getStationStateList() {
        return copy(mStationStateList);
    }

    public boolean isStateStationListAvailable() {
        return mStationStateList != null && !mStationStateList.isEmpty();
    }

    public void setStationFiltersList(List<?> list) {
        mStationFiltersList = copy(list);
    }

    public List getStationFiltersList() {
        return copy(mStationFiltersList);
    }

    public boolean isStationFiltersAvailable() {
        return mStationFiltersList != null && !mStationFiltersList.isEmpty();
    }

    public void setCountryList(List<?> list) {
        mCountryList = copy(list);
    }

    public List getCountryList() {
        return copy(mCountryList);
    }

    public void setGenreList(List<?> list) {
        mGenreList = copy(list);
    }

    public List getGenreList() {
        return copy(mGenreList);
    }

    public void setGenreStationList(List<?> list) {
        mGenreStationList = copy(list);
    }

    public List getGenreStationList() {
        return copy(mGenreStationList);
    }

    public void mergeGenreStationList(List<?> list) {
        mGenreStationList = merge(mGenreStationList, list);
    }

    public void setLanguageList(List<?> list) {
        mLanguageList = copy(list);
    }

    public List getLanguageList() {
        return copy(mLanguageList);
    }

    public void setLanguageStationList(List<?> list) {
        mLanguageStationList = copy(list);
    }

    public List getLanguageStationList() {
        return copy(mLanguageStationList);
    }

    public void mergeLanguageStationList(List<?> list) {
        mLanguageStationList = merge(mLanguageStationList, list);
    }

    public void setRecommendedStationList(List<?> list) {
        mRecommendedStationList = copy(list);
    }

    public List getRecommendedStationsList() {
        return copy(mRecommendedStationList);
    }

    public void setPodCastList(List<?> list) {
        mPodCastList = copy(list);
    }

    public void setSearchedStationList(List<?> list) {
        mSearchedStationList = copy(list);
    }

    public List getSearchedStationList() {
        return copy(mSearchedStationList);
    }

    public void setChatStationModel(StationModel stationModel) {
        mChatStationModel = stationModel;
    }

    public StationModel getChatStationModel() {
        return mChatStationModel;
    }

    public void setReportedStationId(String stationId) {
        mReportedStationId = stationId;
    }

    public String getReportedStationId() {
        return mReportedStationId;
    }

    /**
     * Stored and returned as the same list, not copied, and null until set.
     */
    public void setLocationData(List<SearchLocationModel> locationData) {
        mLocationData = locationData;
    }

    public List<SearchLocationModel> getLocationData() {
        return mLocationData;
    }

    public void setGenreData(List<SearchGenreModel> genreData) {
        mGenreData = genreData;
    }

    public List<SearchGenreModel> getGenreData() {
        return mGenreData;
    }

    public void setCallSignData(List<SearchCallSignModel> callSignData) {
        mCallSignData = callSignData;
    }

    public List<SearchCallSignModel> getCallSignData() {
        return mCallSignData;
    }

    /**
     * The stored entries of the given type ("Countries", "Genre" or "Language"), least used first.
     * Always a new mutable list.
     */
    public List<JSONObject> getCountryPreferencesList(String type) {
        // An unknown type yields null here and so an empty list.
        String stored = getStored(type);
        if (stored == null)
            return new ArrayList<>();
        try {
            return parse(stored);
        } catch (JSONException e) {
            Logger.show("Preferences not readable: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    public boolean contains(List<JSONObject> list, String code) {
        return getPosition(list, code) != -1;
    }

    public int getPosition(List<JSONObject> list, String code) {
        for (int i = 0; i < list.size(); i++) {
            // Returns the index of the first entry whose code equals the given one, or -1; a null
            // code never matches, since equals is called on the stored value.
            if (list.get(i).optString("code").equals(code))
                return i;
        }
        return -1;
    }

    /**
     * Builds a one-entry JSON array string with count 1 and returns it without storing it.
     */
    public String createUserRecentAccessedData(String type, String name, String code, String icon) {
        JSONArray array = new JSONArray();
        array.put(newEntry(name, code, icon));
        return array.toString();
    }

    /**
     * Counts one more access of the entry with that code, or adds it, and stores the result.
     */
    public void updateUserRecentAccessedData(String storedJson, String type, String name, String code, String icon) {
        List<JSONObject> list;
        try {
            // Parses the caller's string, not the stored one; a malformed string is reported and
            // nothing is stored.
            list = parse(storedJson);
            int position = getPosition(list, code);
            if (position == -1) {
                list.add(newEntry(name, code, icon));
            } else {
                JSONObject entry = list.get(position);
                // An existing entry keeps its name and icon; only the count rises, for example 3
                // becomes 4.
                entry.put("count", entry.optInt("count") + 1);
            }
        } catch (JSONException e) {
            Logger.show("Preferences not updated: " + e.getMessage());
            return;
        }
        // Ascending by count, so the most used entry ends last; the sort is stable, so equal
        // counts keep their order and a new entry with count 1 stays behind older entries of count
        // 1.
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject first, JSONObject second) {
                // Missing counts read as 0 through optInt.
                return first.optInt("count") - second.optInt("count");
            }
        });
        store(type, list);
    }

    /**
     * Removes the entry with that code and returns how many entries are left.
     */
    public int deleteUserRecentAccessData(String type, String code) {
        // Reads from preferences rather than from a caller's string, unlike the update method.
        List<JSONObject> list = getCountryPreferencesList(type);
        int position = getPosition(list, code);
        // Writes back only when something was removed; an unknown code returns the current size
        // untouched.
        if (position != -1) {
            list.remove(position);
            store(type, list);
        }
        // Size after removal, so 0 tells the caller the last entry is gone.
        return list.size();
    }

    private static List<JSONObject> parse(String json) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws if an element is not an object, which fails the whole parse.
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    /**
     * Any JSONException is only reported, and the partly filled entry is still returned.
     */
    private JSONObject newEntry(String name, String code, String icon) {
        JSONObject entry = new JSONObject();
        try {
            entry.put("name", name);
            entry.put("code", code);
            // New entries start at 1, counting the access that created them.
            entry.put("count", 1);
            entry.put("icon", icon);
        } catch (JSONException e) {
            Logger.show("Preference entry: " + e.getMessage());
        }
        return entry;
    }

    private String getStored(String type) {
        Context context = AppApplication.getInstance();
        // Any type other than the three constants gives null.
        switch (type) {
            case TYPE_COUNTRIES:
                return PreferenceHelper.getPrefUserRecentlyAccessedCountries(context);
            case TYPE_GENRE:
                return PreferenceHelper.getPrefUserRecentlyAccessedGenre(context);
            case TYPE_LANGUAGE:
                return PreferenceHelper.getPrefUserRecentlyAccessedLanguage(context);
            default:
                return null;
        }
    }

    private void store(String type, List<JSONObject> list) {
        Context context = AppApplication.getInstance();
        // Serialises the whole list each time, replacing the previous value.
        String value = new JSONArray(list).toString();
        // An unknown type stores nothing.
        switch (type) {
            case TYPE_COUNTRIES:
                PreferenceHelper.setPrefUserRecentlyAccessedCountries(context, value);
                break;
            case TYPE_GENRE:
                PreferenceHelper.setPrefUserRecentlyAccessedGenre(context, value);
                break;
            case TYPE_LANGUAGE:
                PreferenceHelper.setPrefUserRecentlyAccessedLanguage(context, value);
                break;
        }
    }
}
