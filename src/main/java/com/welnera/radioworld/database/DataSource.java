/*
 * Stores and reads the app's local SQLite data: a launch counter, favourite stations, recently
 * played stations with play counts, one alarm, recent search terms, cached search API responses,
 * support conversation statuses and stations the user reported as failing. Each table has its own
 * group of methods. These build ContentValues from model objects, run query, insert, update or
 * delete on a shared database handle, and copy cursor rows back into new model objects. Several
 * groups first run an exists query on one key column and then choose between update and insert, so
 * writing the same key again refreshes a row instead of adding one. getAppCounter opens and closes
 * the helper itself; every other method uses the handle set by open(), so open() must run first,
 * and after getAppCounter returns it must run again.
 */
package com.welnera.radioworld.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welnera.radioworld.models.AlarmModel;
import com.welnera.radioworld.models.RecentSearchModel;
import com.welnera.radioworld.models.SearchApiBackupModel;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.utils.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DataSource {
    /**
     * Writable handle set by open(); it stays null until then, so any table method called before
     * open() throws a NullPointerException.
     */
    private SQLiteDatabase database;
    /**
     * Created once in the constructor; open() and close() both go through it, so closing it also
     * closes the handle held in database.
     */
    private DBHelper dbHelper;
    /**
     * Shared by every query method: each one assigns its own query result here and closes it
     * before returning, so no cursor stays open between calls.
     */
    private Cursor cursor;

    /**
     * Building the helper does not open the database; that waits for open().
     */
    public DataSource(Context context) {
        dbHelper = new DBHelper(context);
    }

    /**
     * Must be called before any table method except getAppCounter; an SQLException propagates if
     * the database cannot be opened for writing.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * After this the database field still refers to the now closed handle until open() is called
     * again.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Reads the stored launch count and can bump it, opening and closing the helper itself so that
     * no prior open() is needed. With a stored 5 and forIncrement true the row becomes 6 and 6 is
     * returned; with forIncrement false 5 is returned unchanged. On an empty table it writes 1
     * when incrementing, or 0 otherwise, and returns that same value.
     */
    public int getAppCounter(boolean forIncrement) {
        int counter = 0;
        open();
        // No selection or ordering is given, so only the first returned row is read and the table
        // is treated as a single row.
        cursor = database.query("application_counter", new String[]{"times"}, null, null, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            counter = cursor.getInt(cursor.getColumnIndex("times"));
            if (forIncrement) {
                ContentValues cv = new ContentValues();
                cv.put("times", ++counter);
                // A null where clause updates every row, so any extra rows also receive the new
                // count.
                database.update("application_counter", cv, null, null);
            }
        } else {
            if (cursor.getCount() == 0) {
                // The count starts at 0, so the first counted launch is stored as 1.
                if (forIncrement) counter++;
                ContentValues cv = new ContentValues();
                cv.put("times", counter);
                database.insert("application_counter", null, cv);
            }
        }
        cursor.close();
        // Closing here leaves the helper closed for every other method until open() is called
        // again.
        close();
        return counter;
    }

    /****************
     * Favorite List
     *******************/
    public List<StationModel> getFavoriteList() {
        // Builds one StationModel per favourite row, newest insertion first because rowid is
        // sorted descending; returns an empty list, not null, when there are no favourites.
        List<StationModel> list = new ArrayList<>();
        cursor = database.query("favlist", DBHelper.FAV_ALL_COLUMNS, null, null, null, null, "rowid DESC", null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                StationModel model = new StationModel();
                // rowid is read as an int and kept on the model as text.
                model.setRowId(String.valueOf(cursor.getInt(cursor.getColumnIndex("rowid"))));
                model.setStationId(cursor.getString(cursor.getColumnIndex("stationid")));
                model.setStationName(cursor.getString(cursor.getColumnIndex("streamname")));
                model.setStationGenre(cursor.getString(cursor.getColumnIndex("genre")));
                model.setStationCountry(cursor.getString(cursor.getColumnIndex("country")));
                model.setStreamLink(cursor.getString(cursor.getColumnIndex("medialink")));
                model.setStreamType(cursor.getString(cursor.getColumnIndex("streamtype")));
                model.setImageUrl(cursor.getString(cursor.getColumnIndex("fav_image_url")));

                list.add(model);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return list;
    }

    public boolean removeFavorite(String stationId) {
        // Deletes every favourite whose stationid matches and reports whether any row was removed;
        // an unknown id gives false.
        return database.delete("favlist", "stationid=?", new String[]{stationId}) > 0;
    }

    public boolean updateFavorite(StationModel stationModel, String oldModelId) {
        // Rewrites all favourite columns from the model on the row matched by oldModelId, so the
        // stored station id can change in place; false when no row has the old id.
        ContentValues cv = new ContentValues();
        cv.put("stationid", stationModel.getStationId());
        cv.put("streamname", stationModel.getStationName());
        cv.put("medialink", stationModel.getStreamLink());
        cv.put("country", stationModel.getStationCountry());
        cv.put("genre", stationModel.getStationGenre());
        cv.put("streamtype", stationModel.getStreamType());
        cv.put("fav_image_url", stationModel.getImageUrl());

        return database.update("favlist", cv, "stationid=?", new String[]{oldModelId}) > 0;
    }

    public long addToFavorite(StationModel stationModel) {
        // An id that is already stored returns -1, the same value SQLiteDatabase.insert returns on
        // failure, so callers cannot tell a duplicate from a failed insert; otherwise the new
        // rowid is returned.
        if (isAlreadyInFavorites(stationModel.getStationId())) return -1;

        ContentValues cv = new ContentValues();
        cv.put("stationid", stationModel.getStationId());
        cv.put("streamname", stationModel.getStationName());
        cv.put("medialink", stationModel.getStreamLink());
        cv.put("country", stationModel.getStationCountry());
        cv.put("genre", stationModel.getStationGenre());
        cv.put("streamtype", stationModel.getStreamType());
        cv.put("fav_image_url", stationModel.getImageUrl());

        return database.insert("favlist", null, cv);
    }

    public int getFavoriteListSize() {
        // Counts favourites by running a full query and logging the cursor's row count.
        cursor = database.query("favlist", DBHelper.FAV_ALL_COLUMNS, null, null, null, null, null);
        Logger.show("FAV Count: " + cursor.getCount());
        cursor.close();
        return cursor.getCount();
    }

    public boolean isAlreadyInFavorites(String stationId) {
        boolean isAlready = false;

        // True when at least one favourite row has this stationid; addToFavorite relies on it to
        // keep ids unique.
        cursor = database.query("favlist", DBHelper.FAV_ALL_COLUMNS, "stationid=?", new String[]{stationId}, null, null, null);
        if (cursor.getCount() > 0)
            isAlready = true;

        cursor.close();
        return isAlready;
    }
    /***************************************************************************/


    /********************
     * Recent List
     *************************/
    private int isAlreadyInRecent(String stationId) {
        // Returns the stored play count for the station, or -1 when it is not in the recent list;
        // addToRecent uses -1 to choose insert over update. The count is read as text and parsed,
        // so a non-numeric value throws NumberFormatException.
        int timesPlayed = -1;

        cursor = database.query("recentlist", DBHelper.REC_ALL_COLOMNS, "stationid=?", new String[]{stationId}, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                timesPlayed = Integer.parseInt(cursor.getString(cursor.getColumnIndex("timesplayed")));
            }
            cursor.close();
        }
        return timesPlayed;
    }

    public int getRecentListSize() {
        int count;

        // Counts every recent row; an empty table gives 0.
        cursor = database.query("recentlist", DBHelper.REC_ALL_COLOMNS, null, null, null, null, null);
        count = cursor.getCount();
        cursor.close();

        return count;
    }

    public List<StationModel> getAllRecent() {
        List<StationModel> list = new ArrayList<>();
        // Newest play comes first, ordered by the millisecond timestamp that addToRecent writes.
        cursor = database.query("recentlist", DBHelper.REC_ALL_COLOMNS, null, null, null, null, "lastplayeddate DESC");
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                StationModel model = new StationModel();
                model.setStationId(cursor.getString(cursor.getColumnIndex("stationid")));
                model.setStationName(cursor.getString(cursor.getColumnIndex("streamname")));
                model.setStationGenre(cursor.getString(cursor.getColumnIndex("genre")));
                model.setStationCountry(cursor.getString(cursor.getColumnIndex("country")));
                model.setStreamLink(cursor.getString(cursor.getColumnIndex("medialink")));
                model.setStreamType(cursor.getString(cursor.getColumnIndex("streamtype")));
                model.setStationCity(cursor.getString(cursor.getColumnIndex("city")));
                model.setLastPlayedTime(cursor.getLong(cursor.getColumnIndex("lastplayeddate")));
                model.setTimesPlayed(cursor.getString(cursor.getColumnIndex("timesplayed")));
                model.setImageUrl(cursor.getString(cursor.getColumnIndex("rec_image_url")));

                list.add(model);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return list;
    }

    public StationModel addToRecent(StationModel stationModel) {
        // Records a play; a null model or an empty id is ignored and returns null. An unlisted
        // station is inserted with timesplayed 0 and each later play adds one, so the third play
        // of a station stores 2. Both paths stamp the current time, mark the row pending sync, and
        // return the same model with its last played time set, or null if the write changed
        // nothing.
        if (stationModel == null || TextUtils.isEmpty(stationModel.getStationId())) return null;
        int timesPlayed = isAlreadyInRecent(stationModel.getStationId());
        // One timestamp is used for both the stored row and the returned model, so the two always
        // agree.
        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
        if (timesPlayed != -1) {
            timesPlayed++;
            ContentValues cv = new ContentValues();
            cv.put("stationid", stationModel.getStationId());
            cv.put("streamname", stationModel.getStationName());
            cv.put("medialink", stationModel.getStreamLink());
            cv.put("country", stationModel.getStationCountry());
            cv.put("genre", stationModel.getStationGenre());
            cv.put("streamtype", stationModel.getStreamType());
            // Set to "1" on every play so the next getSessionRecentList call picks this station
            // up.
            cv.put("rec_is_pending_to_sync", "1");
            cv.put("city", stationModel.getStationCity());
            cv.put("timesplayed", timesPlayed);
            cv.put("lastplayeddate", currentTimeMillis);
            cv.put("rec_image_url", stationModel.getImageUrl());

            // Every column is rewritten, so name, link, city and image from the latest model
            // replace the stored ones.
            long updateRows = database.update("recentlist", cv, "stationid=?", new String[]{stationModel.getStationId()});
            Logger.show("REC: updateRows " + updateRows + " timePlayed: " + timesPlayed);

            // If the update matched no row, for example because the row was deleted after the
            // check, control falls through to the final null.
            if (updateRows > 0) {
                stationModel.setLastPlayedTime(currentTimeMillis);
                return stationModel;
            }
        } else {
            ContentValues cv = new ContentValues();
            cv.put("stationid", stationModel.getStationId());
            cv.put("streamname", stationModel.getStationName());
            cv.put("medialink", stationModel.getStreamLink());
            cv.put("country", stationModel.getStationCountry());
            cv.put("genre", stationModel.getStationGenre());
            cv.put("streamtype", stationModel.getStreamType());
            cv.put("city", stationModel.getStationCity());
            cv.put("timesplayed", "0");
            cv.put("rec_is_pending_to_sync", "1");
            cv.put("lastplayeddate", currentTimeMillis);
            cv.put("rec_image_url", stationModel.getImageUrl());

            long insertId = database.insert("recentlist", null, cv);
            Logger.show("REC: insertId " + insertId);

            // insert returns -1 on failure, so only a real rowid is copied onto the model.
            if (insertId != -1) {
                stationModel.setLastPlayedTime(currentTimeMillis);
                // Only the insert path sets the row id and resets the model's count to "0"; the
                // update path leaves both untouched on the model.
                stationModel.setRowId(String.valueOf(insertId));
                stationModel.setTimesPlayed("0");
                return stationModel;
            }
        }
        return null;
    }

    public StationModel getMostRecentStation() {
        StationModel stationModel = null;
        // A limit of "1" with descending play time yields at most one row, so the loop body runs
        // at most once; an empty recent list returns null.
        cursor = database.query("recentlist", DBHelper.REC_ALL_COLOMNS, null, null, null, null, "lastplayeddate DESC", "1");
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                stationModel = new StationModel();
                stationModel.setStationId(cursor.getString(cursor.getColumnIndex("stationid")));
                stationModel.setStationName(cursor.getString(cursor.getColumnIndex("streamname")));
                stationModel.setStationGenre(cursor.getString(cursor.getColumnIndex("genre")));
                stationModel.setStationCountry(cursor.getString(cursor.getColumnIndex("country")));
                stationModel.setStreamLink(cursor.getString(cursor.getColumnIndex("medialink")));
                stationModel.setStreamType(cursor.getString(cursor.getColumnIndex("streamtype")));
                stationModel.setStationCity(cursor.getString(cursor.getColumnIndex("city")));
                stationModel.setLastPlayedTime(cursor.getLong(cursor.getColumnIndex("lastplayeddate")));
                stationModel.setTimesPlayed(cursor.getString(cursor.getColumnIndex("timesplayed")));
                stationModel.setImageUrl(cursor.getString(cursor.getColumnIndex("rec_image_url")));

                cursor.moveToNext();
            }
        }
        cursor.close();

        return stationModel;
    }

    public boolean removeAllRecent() {
        // Clears the whole recent list; returns false when it was already empty.
        long rows = database.delete("recentlist", null, null);
        Logger.show(rows);
        return rows > 0;
    }

    public boolean removeRecentAtId(String stationId) {
        // Removes one station from the recent list by id; false when it was not there.
        return database.delete("recentlist", "stationid=?", new String[]{stationId}) > 0;
    }

    public String getSessionRecentList() {
        StringBuilder sessionData = new StringBuilder();
        // Joins the ids of rows still flagged pending sync, newest play first, with '#' between
        // them: pending ids a, b and c give "a#b#c", and none gives an empty string. It then
        // clears the flag on every row, so the next call returns only stations played since this
        // one.
        cursor = database.query("recentlist", DBHelper.REC_ALL_COLOMNS, "rec_is_pending_to_sync=?", new String[]{"1"}, null, null, "lastplayeddate DESC");
        Logger.show("CURSOR_SIZE: " + cursor.getCount());
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                sessionData.append(cursor.getString(cursor.getColumnIndex("stationid")));
                // Checking isLast keeps a separator off the end of the string.
                if (!cursor.isLast()) sessionData.append("#");

                cursor.moveToNext();
            }
        }

        cursor.close();

        ContentValues cv = new ContentValues();
        cv.put("rec_is_pending_to_sync", "0");
        // The null where clause resets the flag on all rows, not only the ones just read.
        database.update("recentlist", cv, null, null);
        // This second query only logs how many rows are still pending after the reset.
        cursor = database.query("recentlist", DBHelper.REC_ALL_COLOMNS, "rec_is_pending_to_sync=?", new String[]{"1"}, null, null, "lastplayeddate DESC");
        Logger.show("CURSOR_SIZE: " + cursor.getCount());
        cursor.close();
        Logger.show("SessionData: " + sessionData.toString());
        return sessionData.toString();
    }
    /*****************************************************************************/


    /*****************
     * Alarm Table
     *****************************/
    public boolean insertAlarm(AlarmModel alarmModel) {
        // Stores one alarm from the model and returns true when insert yields a positive row id;
        // existing alarm rows stay in place, and only deleteAlarm removes them.
        ContentValues cv = new ContentValues();
        cv.put("station_id_alarm", alarmModel.getAlarmStationId());
        cv.put("station_name_alarm", alarmModel.getAlarmStationName());
        cv.put("station_genre_alarm", alarmModel.getAlarmStationGenre());
        cv.put("station_country_alarm", alarmModel.getAlarmStationCountry());
        cv.put("station_program_name_alarm", alarmModel.getAlarmProgramName());
        cv.put("days_of_week_of_alarm", alarmModel.getDaysOfWeek());
        // Stored as a Boolean; getAlarm reads the column back as an int and treats 1 as repeating.
        cv.put("is_alarm_repeating", alarmModel.isRepeat());
        cv.put("station_alarm_time", alarmModel.getAlarmTime());

        return database.insert("alarm_tbl", null, cv) > 0;
    }

    public AlarmModel getAlarm() {
        AlarmModel alarmModel;
        // Copies the first alarm row into a new model, or returns null when the table is empty; no
        // ordering is given, so with several rows SQLite decides which one comes back.
        cursor = database.query("alarm_tbl", DBHelper.ALARM_ALL_COLUMNS, null, null, null, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            alarmModel = new AlarmModel();
            alarmModel.setAlarmStationId(cursor.getString(cursor.getColumnIndex("station_id_alarm")));
            alarmModel.setAlarmStationName(cursor.getString(cursor.getColumnIndex("station_name_alarm")));
            alarmModel.setAlarmStationGenre(cursor.getString(cursor.getColumnIndex("station_genre_alarm")));
            alarmModel.setAlarmStationCountry(cursor.getString(cursor.getColumnIndex("station_country_alarm")));
            alarmModel.setAlarmProgramName(cursor.getString(cursor.getColumnIndex("station_program_name_alarm")));
            alarmModel.setAlarmTime(cursor.getLong(cursor.getColumnIndex("station_alarm_time")));
            // Any stored value other than 1 reads as not repeating.
            alarmModel.setRepeat(cursor.getInt(cursor.getColumnIndex("is_alarm_repeating")) == 1);
            alarmModel.setDaysOfWeek(cursor.getString(cursor.getColumnIndex("days_of_week_of_alarm")));

            // The cursor is closed on both the found and the empty path.
            cursor.close();
            return alarmModel;
        }
        cursor.close();

        return null;
    }

    public boolean deleteAlarm() {
        // Removes every alarm row; false when none existed.
        return database.delete("alarm_tbl", null, null) > 0;
    }


    public boolean removeAllRecentSearches() {
        // Clears all recent searches; false when the table was already empty.
        long rows = database.delete("recent_searches_tbl", null, null);
        Logger.show(rows);
        return rows > 0;
    }


    /*****************
       Recent Searches Table
     *****************************/

    public boolean isAlreadyInRecentSearches(String itemName) {
        boolean isAlready = false;

        // An exact name match decides whether addToRecentSearches updates an existing row or
        // inserts a new one.
        cursor = database.query("recent_searches_tbl", DBHelper.RECENT_SEARCHED_ALL_COLUMNS, "recent_searched_item_name=?", new String[]{itemName}, null, null, null);
        if (cursor.getCount() > 0)
            isAlready = true;

        cursor.close();
        return isAlready;
    }

    /**
     * Add To Each Search Recent Searches Table
     **/
    public RecentSearchModel addToRecentSearches(RecentSearchModel recentSearchModel) {
        // A null model or an empty name returns null. An existing name has its type and time
        // overwritten in place, so repeating a search moves it to the top of the time-ordered
        // lists without adding a row; a new name is inserted. The model is returned on success,
        // and null when the update matched nothing or the insert failed.
        if (recentSearchModel == null || TextUtils.isEmpty(recentSearchModel.getItemName())) return null;

        if (isAlreadyInRecentSearches(recentSearchModel.getItemName())) {
            if (updateRecentSearchData(recentSearchModel, recentSearchModel.getItemName())) {
                return recentSearchModel;
            }
        } else {
            ContentValues cv = new ContentValues();
            cv.put("recent_searched_item_name", recentSearchModel.getItemName());
            cv.put("recent_searched_item_type", recentSearchModel.getItemType());
            cv.put("recent_searched_item_time", recentSearchModel.getItemInsertTime());

            // insert returns -1 on failure; only a positive row id counts as written below.
            long insertId = database.insert("recent_searches_tbl", null, cv);
            Logger.show("RECENT SEARCHES: insertId " + insertId);

            if (insertId > 0) {
                return recentSearchModel;
            }
        }
        return null;
    }

    public boolean updateRecentSearchData(RecentSearchModel recentSearchModel, String itemName) {
        // Rewrites name, type and time on rows whose name equals itemName; false when no row
        // matched.
        ContentValues cv = new ContentValues();
        cv.put("recent_searched_item_name", recentSearchModel.getItemName());
        cv.put("recent_searched_item_type", recentSearchModel.getItemType());
        cv.put("recent_searched_item_time", recentSearchModel.getItemInsertTime());

        return database.update("recent_searches_tbl", cv, "recent_searched_item_name=?", new String[]{itemName}) > 0;
    }

    /**
     * Recent Searches By Type==All
     **/
    public List<RecentSearchModel> getRecentSearchesList() {
        List<RecentSearchModel> list = new ArrayList<>();
        // Searches of every type, latest time first; the time column is read back with getInt.
        cursor = database.query("recent_searches_tbl", DBHelper.RECENT_SEARCHED_ALL_COLUMNS, null, null, null, null, "recent_searched_item_time DESC", null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                RecentSearchModel model = new RecentSearchModel();
                model.setItemName(cursor.getString(cursor.getColumnIndex("recent_searched_item_name")));
                model.setItemType(cursor.getString(cursor.getColumnIndex("recent_searched_item_type")));
                model.setItemInsertTime(cursor.getInt(cursor.getColumnIndex("recent_searched_item_time")));

                list.add(model);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return list;
    }

    /**
     * Recent Searches By Type==Location
     **/
    public List<RecentSearchModel> getRecentLocationSearches() {
        List<RecentSearchModel> list = new ArrayList<>();
        // Same mapping as getRecentSearchesList, but only for rows whose type equals "Location"
        // exactly; any other spelling is left out.
        cursor = database.query("recent_searches_tbl", DBHelper.RECENT_SEARCHED_ALL_COLUMNS, "recent_searched_item_type=?", new String[]{"Location"}, null, null, "recent_searched_item_time DESC", null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                RecentSearchModel model = new RecentSearchModel();
                model.setItemName(cursor.getString(cursor.getColumnIndex("recent_searched_item_name")));
                model.setItemType(cursor.getString(cursor.getColumnIndex("recent_searched_item_type")));
                model.setItemInsertTime(cursor.getInt(cursor.getColumnIndex("recent_searched_item_time")));

                list.add(model);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return list;
    }

    /**
     * Recent Searches By Type==Genre
     **/
    public List<RecentSearchModel> getRecentGenreSearches() {
        List<RecentSearchModel> list = new ArrayList<>();
        // Genre filter; the stored type must equal "Genre" exactly.
        cursor = database.query("recent_searches_tbl", DBHelper.RECENT_SEARCHED_ALL_COLUMNS, "recent_searched_item_type=?", new String[]{"Genre"}, null, null, "recent_searched_item_time DESC", null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                RecentSearchModel model = new RecentSearchModel();
                model.setItemName(cursor.getString(cursor.getColumnIndex("recent_searched_item_name")));
                model.setItemType(cursor.getString(cursor.getColumnIndex("recent_searched_item_type")));
                model.setItemInsertTime(cursor.getInt(cursor.getColumnIndex("recent_searched_item_time")));

                list.add(model);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return list;
    }

    /**
     * Recent Searches By Type==By Call Sign
     **/
    public List<RecentSearchModel> getRecentCallSignSearches() {
        List<RecentSearchModel> list = new ArrayList<>();
        // Call sign filter; the stored type must equal "CallSign" exactly.
        cursor = database.query("recent_searches_tbl", DBHelper.RECENT_SEARCHED_ALL_COLUMNS, "recent_searched_item_type=?", new String[]{"CallSign"}, null, null, "recent_searched_item_time DESC", null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                RecentSearchModel model = new RecentSearchModel();
                model.setItemName(cursor.getString(cursor.getColumnIndex("recent_searched_item_name")));
                model.setItemType(cursor.getString(cursor.getColumnIndex("recent_searched_item_type")));
                model.setItemInsertTime(cursor.getInt(cursor.getColumnIndex("recent_searched_item_time")));

                list.add(model);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return list;
    }

    /**
     * Recent Searches By Type==By Frequency
     **/
    public List<RecentSearchModel> getRecentFrequencySearches() {
        List<RecentSearchModel> list = new ArrayList<>();
        // Frequency filter; the stored type must equal "Frequency" exactly.
        cursor = database.query("recent_searches_tbl", DBHelper.RECENT_SEARCHED_ALL_COLUMNS, "recent_searched_item_type=?", new String[]{"Frequency"}, null, null, "recent_searched_item_time DESC", null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                RecentSearchModel model = new RecentSearchModel();
                model.setItemName(cursor.getString(cursor.getColumnIndex("recent_searched_item_name")));
                model.setItemType(cursor.getString(cursor.getColumnIndex("recent_searched_item_type")));
                model.setItemInsertTime(cursor.getInt(cursor.getColumnIndex("recent_searched_item_time")));

                list.add(model);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return list;
    }


    /*****************
     *  Search Api Backup Table
     *****************************/

    /**
     * Add To Each Search API Backup Table
     **/
    public SearchApiBackupModel addToSearchApiBackup(SearchApiBackupModel searchApiBackupModel) {
        // Caches one API response per search type: a null model or an empty type returns null, an
        // existing type has its data and date replaced, and a new type is inserted. The update
        // path returns the model whether or not a row changed, while the insert path returns null
        // when insert fails.
        if (searchApiBackupModel == null || TextUtils.isEmpty(searchApiBackupModel.getSearchApiType()))
            return null;

        if (isSearchBackupAlreadyInDatabase(searchApiBackupModel.getSearchApiType())) {
            updateSearchApiData(searchApiBackupModel, searchApiBackupModel.getSearchApiType());
            return searchApiBackupModel;
        } else {
            ContentValues cv = new ContentValues();
            cv.put("search_api_type", searchApiBackupModel.getSearchApiType());
            cv.put("search_api_date", searchApiBackupModel.getSearchApiDate());
            cv.put("search_api_data", searchApiBackupModel.getSearchApiData());

            long insertId = database.insert("search_api_backup_tbl", null, cv);
            Logger.show("SEARCHES: insert----: " + searchApiBackupModel.getSearchApiDate());
            if (insertId > 0) {
                return searchApiBackupModel;
            }
        }
        return null;
    }

    public boolean isSearchBackupAlreadyInDatabase(String backUpType) {
        boolean isAlready = false;

        // True when a cached row already exists for this type.
        cursor = database.query("search_api_backup_tbl", DBHelper.SEARCH_API_BACKUP_ALL_COLUMNS, "search_api_type=?", new String[]{backUpType}, null, null, null);
        if (cursor.getCount() > 0)
            isAlready = true;

        cursor.close();
        return isAlready;
    }

    public boolean updateSearchApiData(SearchApiBackupModel searchApiBackupModel, String backUpType) {
        ContentValues cv = new ContentValues();
        // Overwrites data, date and type on the rows for backUpType; false when none matched.
        cv.put("search_api_data", searchApiBackupModel.getSearchApiData());
        cv.put("search_api_date", searchApiBackupModel.getSearchApiDate());
        cv.put("search_api_type", searchApiBackupModel.getSearchApiType());
        return database.update("search_api_backup_tbl", cv, "search_api_type=?", new String[]{backUpType}) > 0;
    }

    /**
     * Get Each Search API Backup Table By Type
     **/
    public List<SearchApiBackupModel> getSearchApiDataList(String backUpType) {
        List<SearchApiBackupModel> list = new ArrayList<>();
        // Returns the cached rows for one type in no set order; an empty list means nothing is
        // cached for that type.
        cursor = database.query("search_api_backup_tbl", DBHelper.SEARCH_API_BACKUP_ALL_COLUMNS, "search_api_type=?", new String[]{backUpType}, null, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SearchApiBackupModel model = new SearchApiBackupModel();
                model.setSearchApiType(cursor.getString(cursor.getColumnIndex("search_api_type")));
                model.setSearchApiDate(cursor.getLong(cursor.getColumnIndex("search_api_date")));
                model.setSearchApiData(cursor.getString(cursor.getColumnIndex("search_api_data")));

                list.add(model);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return list;
    }





    /*****************
     *  Notify User Conversation Table
     *****************************/

    /**
     * Add To Conversation of problem in Notify User Table
     **/
    public void addToNotifyConversationTable(String conID, int conStatus) {

        // Keeps a status per support conversation id, updating a known id and inserting a new one;
        // nothing is returned and a failed insert is only logged, so callers cannot detect it.
        if (isNotifyConversationIdAlreadyInDatabase(conID)) {
            updateNotifyConversationData(conID, conStatus);
        } else {

            ContentValues cv = new ContentValues();
            cv.put("notify_con_id", conID);
            cv.put("notify_con_status", conStatus);

            long insertID = database.insert("notify_user_con_tbl", null, cv);
            Logger.show("NOTIFY: insert----: " + conID);
            if (insertID > 0) {
                Logger.show("ROWS ----: " + insertID);
            } else {
                Logger.show("ROWS ----: " + insertID);
            }
        }
    }

    public boolean isNotifyConversationIdAlreadyInDatabase(String conID) {
        boolean isAlready = false;

        // True when a status row exists for this conversation id.
        cursor = database.query("notify_user_con_tbl", DBHelper.NOTIFY_USER_CONVERSATION_ALL_COLUMNS, "notify_con_id =?", new String[]{conID}, null, null, null);
        if (cursor.getCount() > 0)
            isAlready = true;

        cursor.close();
        return isAlready;
    }

    public boolean updateNotifyConversationData(String conID, int conStatus) {
        // Writes the id back unchanged together with the new status; false when the id is unknown.
        ContentValues cv = new ContentValues();
        cv.put("notify_con_id", conID);
        cv.put("notify_con_status", conStatus);

        return database.update("notify_user_con_tbl", cv, "notify_con_id=?", new String[]{conID}) > 0;

    }


    public boolean getUserProblemConversationStatus(String conversationId) {
        boolean isNew = false;

        // Reports whether the conversation is flagged new, meaning its status is not 0; with
        // several matching rows the last one read decides, and an unknown id gives false.
        cursor = database.query("notify_user_con_tbl", DBHelper.NOTIFY_USER_CONVERSATION_ALL_COLUMNS, "notify_con_id=?", new String[]{conversationId}, null, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                isNew = cursor.getInt(cursor.getColumnIndex("notify_con_status")) != 0;
                cursor.moveToNext();
            }
        }
        cursor.close();
        return isNew;
    }

    public int getSupportNotificationCount() {
        int supportNotification = 0;
        // Counts conversations whose status is exactly 1 by stepping through the cursor, so the
        // result equals its row count; a status such as 2 counts as new in
        // getUserProblemConversationStatus but is not counted here.
        cursor = database.query("notify_user_con_tbl", DBHelper.NOTIFY_USER_CONVERSATION_ALL_COLUMNS, "notify_con_status=?", new String[]{"1"}, null, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                supportNotification++;

                cursor.moveToNext();
            }
        }
        cursor.close();
        return supportNotification;
    }
    /*****************************************************************************/


    /*****************
     * Reported Stations
     *****************************/


    /**
     * Add To Reported Stations Table
     **/
    public void addToReportedStationsTable(StationModel stationModel) {

        // Records a station the user reported as not working; a null model is ignored. A known id
        // is updated and a new id is inserted, and both paths stamp the current time, so reporting
        // the same station again moves it to the top of getReportedStationsList. A failed insert
        // is only logged.
        if (stationModel != null) {
            long currentTime = Calendar.getInstance().getTimeInMillis();

            // The station id is both the lookup key and the old id passed on, so the update
            // targets the row just found.
            if (isReportedStationIdAlreadyInDatabase(stationModel.getStationId())) {
                updateReportedStationData(stationModel, stationModel.getStationId());
            } else {

                ContentValues cv = new ContentValues();
                cv.put("station_id", stationModel.getStationId());
                cv.put("station_name", stationModel.getStationName());
                cv.put("station_country", stationModel.getStationCountry());
                cv.put("station_img", stationModel.getImageUrl());
                cv.put("station_genre", stationModel.getStationGenre());
                cv.put("station_city", stationModel.getStationCity());
                cv.put("station_state", stationModel.getStationState());
                cv.put("station_language", stationModel.getStationLanguage());
                cv.put("station_failure_time", currentTime);

                long insertID = database.insert("reported_stations_tbl", null, cv);
                Logger.show("STATION NOT WORKING: insertId " + insertID);
                if (insertID > 0) {
                    Logger.show("ROWS ----: " + insertID);
                } else {
                    Logger.show("ROWS ----: " + insertID);
                }
            }
        }
    }


    public boolean isReportedStationIdAlreadyInDatabase(String stationId) {
        boolean isAlready = false;

        cursor = database.query("reported_stations_tbl", DBHelper.REPORTED_STATION_ALL_COLUMNS, "station_id=?", new String[]{stationId}, null, null, null);
        if (cursor.getCount() > 0)
            isAlready = true;

        cursor.close();
        return isAlready;
    }

    /**
     * Update each Reported Station
     **/
    public boolean updateReportedStationData(StationModel stationModel, String oldModelId) {
        // Rewrites every reported-station column from the model on the row matched by oldModelId
        // and sets the failure time to now; false when no row has that id.
        long currentTime = Calendar.getInstance().getTimeInMillis();

        ContentValues cv = new ContentValues();
        cv.put("station_id", stationModel.getStationId());
        cv.put("station_name", stationModel.getStationName());
        cv.put("station_img", stationModel.getImageUrl());
        cv.put("station_country", stationModel.getStationCountry());
        cv.put("station_genre", stationModel.getStationGenre());
        cv.put("station_city", stationModel.getStationCity());
        cv.put("station_state", stationModel.getStationState());
        cv.put("station_language", stationModel.getStationLanguage());
        cv.put("station_failure_time", currentTime);

        return database.update("reported_stations_tbl", cv, "station_id=?", new String[]{oldModelId}) > 0;
    }


    /**
     * Remove Each Reported Station at Station Id
     **/
    public boolean removeReportedStationAtId(String stationId) {
        // Deletes the reported station with this id; false when it was not listed.
        return database.delete("reported_stations_tbl", "station_id=?", new String[]{stationId}) > 0;
    }


    /**
     * Get All Reported Station Data
     **/
    public List<StationModel> getReportedStationsList() {
        List<StationModel> list = new ArrayList<>();
        // Most recently reported first by failure time; the failure time itself is not copied onto
        // the returned models.
        cursor = database.query("reported_stations_tbl", DBHelper.REPORTED_STATION_ALL_COLUMNS, null, null, null, null, "station_failure_time DESC", null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                StationModel model = new StationModel();
                model.setStationId(cursor.getString(cursor.getColumnIndex("station_id")));
                model.setStationName(cursor.getString(cursor.getColumnIndex("station_name")));
                model.setImageUrl(cursor.getString(cursor.getColumnIndex("station_img")));
                model.setStationCountry(cursor.getString(cursor.getColumnIndex("station_country")));
                model.setStationGenre(cursor.getString(cursor.getColumnIndex("station_genre")));
                model.setStationCity(cursor.getString(cursor.getColumnIndex("station_city")));
                model.setStationState(cursor.getString(cursor.getColumnIndex("station_state")));
                model.setStationLanguage(cursor.getString(cursor.getColumnIndex("station_language")));

                list.add(model);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return list;
    }
    /*****************************************************************************/
}
