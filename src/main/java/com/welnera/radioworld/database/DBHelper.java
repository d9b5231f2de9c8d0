/*
 * Defines and migrates the app's local SQLite database, named radiofm at version 5. It holds
 * favorites, recently played stations, recent searches, alarms, search API backups,
 * notify-conversation statuses and reported stations. Other code builds its queries from the
 * public table and column constants and the column arrays. SQLiteOpenHelper calls onCreate when no
 * database exists and onUpgrade when the stored version is lower. Both paths must end with the
 * same columns, because the image and sync columns are added by ALTER statements rather than in
 * the CREATE statements.
 */
package com.welnera.radioworld.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    // database configs
    private static final String DBName = "radiofm";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the old value, but onUpgrade
     * only handles a newVersion of 5, so a new version needs new branches there.
     */
    private static final int DBVersion = 5;

    // create tables
    private static final String CREATE_TBL_AC = "CREATE TABLE IF NOT EXISTS application_counter( times INTEGER);";
    /**
     * The favorites and recents tables are created without their image columns; the ALTER
     * statements below add them, so the CREATE strings alone do not give the full schema.
     */
    private static final String CREATE_FAVORITES = "create table if not exists favlist(stationid TEXT, streamname TEXT, medialink TEXT, genre TEXT, streamtype TEXT, country TEXT);";
    /**
     * timesplayed has TEXT affinity, so its values compare as text ("10" sorts before "9"), while
     * lastplayeddate is an INTEGER.
     */
    private static final String CREATE_RECENTS = "create table if not exists recentlist(stationid TEXT, streamname TEXT, medialink TEXT, genre TEXT, streamtype TEXT, city TEXT, timesplayed TEXT, lastplayeddate INTEGER, country TEXT);";
    private static final String CREATE_RECENT_SEARCHES_TABLE = "create table if not exists recent_searches_tbl(recent_searched_item_name TEXT, recent_searched_item_type TEXT, recent_searched_item_time INTEGER);";
    private static final String CREATE_ALARM_TABLE = "create table if not exists alarm_tbl(station_id_alarm TEXT, station_name_alarm TEXT, station_genre_alarm TEXT, station_country_alarm TEXT, station_program_name_alarm TEXT, station_alarm_time INTEGER, is_alarm_repeating INTEGER, days_of_week_of_alarm TEXT);";
    private static final String CREATE_SEARCH_API_BACKUP_TABLE = "create table if not exists search_api_backup_tbl(search_api_type TEXT, search_api_date INTEGER, search_api_data TEXT);";
    private static final String CREATE_NOTIFY_USER_CONVERSATION_TABLE = "create table if not exists notify_user_con_tbl(notify_con_id TEXT, notify_con_status INTEGER);";
    private static final String CREATE_REPORTED_STATIONS_TABLE = "create table if not exists reported_stations_tbl(station_id TEXT, station_name TEXT, station_img TEXT, station_country TEXT, station_genre TEXT, station_city TEXT, station_state TEXT, station_language TEXT, station_failure_time INTEGER);";


    // table names
    public static final String TABLE_APP_COUNTER = "application_counter";
    public static final String TABLE_FAVORITES = "favlist";
    public static final String TABLE_REPORTED_STATIONS = "reported_stations_tbl";
    public static final String TABLE_RECENT = "recentlist";
    public static final String TABLE_RECENT_SEARCHES = "recent_searches_tbl";
    public static final String TABLE_ALARM = "alarm_tbl";
    public static final String TABLE_SEARCH_API_BACKUP = "search_api_backup_tbl";
    public static final String TABLE_NOTIFY_USER_CONVERSATION = "notify_user_con_tbl";

    // table columns
    public static final String AC_TIMES = "times";

    /**
     * rowid is SQLite's implicit row key: it appears in no CREATE statement but can still be
     * selected, which gives each favorite a unique handle even when stationid repeats.
     */
    public static final String FAV_ROWID = "rowid";
    public static final String FAV_ID = "stationid";
    public static final String FAV_NAME = "streamname";
    public static final String FAV_LINK = "medialink";
    public static final String FAV_GENRE = "genre";
    public static final String FAV_STREAM_TYPE = "streamtype";
    public static final String FAV_COUNTRY = "country";
    /**
     * This column exists only after ALTER_FAVORITE_TABLE_ADD_IMAGE_URL has run, and
     * FAV_ALL_COLUMNS selects it, so queries using that array need a database that has the column.
     */
    public static final String FAV_IMAGE = "fav_image_url";


    public static final String[] FAV_ALL_COLUMNS = {
            DBHelper.FAV_ROWID,
            DBHelper.FAV_ID,
            DBHelper.FAV_NAME,
            DBHelper.FAV_LINK,
            DBHelper.FAV_GENRE,
            DBHelper.FAV_STREAM_TYPE,
            DBHelper.FAV_COUNTRY,
            DBHelper.FAV_IMAGE
    };

    public static final String REC_ID = "stationid";
    public static final String REC_NAME = "streamname";
    public static final String REC_LINK = "medialink";
    public static final String REC_GENRE = "genre";
    public static final String REC_CITY = "city";
    public static final String REC_STREAM_TYPE = "streamtype";
    public static final String REC_TIMES_PLAYED = "timesplayed";
    public static final String REC_LAST_PLAYED_DATE = "lastplayeddate";
    public static final String REC_COUNTRY = "country";
    public static final String REC_IMAGE = "rec_image_url";
    /**
     * The column is added with a TEXT default of RECENT_DEFAULT_VALUE_SYNCED, so rows present when
     * it is added, and inserts that omit it, read as "0".
     */
    public static final String REC_IS_PENDING_TO_SNYC = "rec_is_pending_to_sync";
    public static final String RECENT_DEFAULT_VALUE_SYNCED = "0";
    public static final String RECENT_SEARCHED_ITEM_NAME = "recent_searched_item_name";
    public static final String RECENT_SEARCHED_ITEM_TYPE = "recent_searched_item_type";
    public static final String RECENT_SEARCHED_ITEM_TIME = "recent_searched_item_time";
    public static final String SEARCH_API_TYPE = "search_api_type";
    public static final String SEARCH_API_DATE = "search_api_date";
    public static final String SEARCH_API_DATA = "search_api_data";
    public static final String NOTIFY_USER_CONVERSATION_ID = "notify_con_id";
    public static final String NOTIFY_USER_CONVERSATION_READ_STATUS = "notify_con_status";
    public static final String REPORTED_STATION_ID = "station_id";
    public static final String REPORTED_STATION_NAME = "station_name";
    public static final String REPORTED_STATION_IMAGE = "station_img";
    public static final String REPORTED_STATION_COUNTRY = "station_country";
    public static final String REPORTED_STATION_GENRE = "station_genre";
    public static final String REPORTED_STATION_CITY = "station_city";
    public static final String REPORTED_STATION_STATE = "station_state";
    public static final String REPORTED_STATION_LANGUAGE = "station_language";
    public static final String REPORTED_STATION_FAILURE_TIME = "station_failure_time";

    /**
     * Lists every recent-play column except the pending-sync flag, so queries built from it never
     * return that flag; the image column it does include is added by ALTER.
     */
    public static final String[] REC_ALL_COLOMNS = {
            DBHelper.REC_ID,
            DBHelper.REC_NAME,
            DBHelper.REC_LINK,
            DBHelper.REC_GENRE,
            DBHelper.REC_STREAM_TYPE,
            DBHelper.REC_CITY,
            DBHelper.REC_TIMES_PLAYED,
            DBHelper.REC_LAST_PLAYED_DATE,
            DBHelper.REC_COUNTRY,
            DBHelper.REC_IMAGE
    };

    public static final String ALARM_STATION_ID = "station_id_alarm";
    public static final String ALARM_STATION_NAME = "station_name_alarm";
    public static final String ALARM_STATION_GENRE = "station_genre_alarm";
    public static final String ALARM_STATION_COUNTRY = "station_country_alarm";
    public static final String ALARM_STATION_PROGRAM_NAME = "station_program_name_alarm";
    public static final String ALARM_TIME = "station_alarm_time";
    public static final String ALARM_IS_REPEAT = "is_alarm_repeating";
    public static final String ALARM_DAYS_OF_WEEK = "days_of_week_of_alarm";

    public static final String[] ALARM_ALL_COLUMNS = {
            DBHelper.ALARM_STATION_ID,
            DBHelper.ALARM_STATION_NAME,
            DBHelper.ALARM_STATION_GENRE,
            DBHelper.ALARM_STATION_COUNTRY,
            DBHelper.ALARM_STATION_PROGRAM_NAME,
            DBHelper.ALARM_TIME,
            DBHelper.ALARM_IS_REPEAT,
            DBHelper.ALARM_DAYS_OF_WEEK
    };

    public static final String[] RECENT_SEARCHED_ALL_COLUMNS = {
            DBHelper.RECENT_SEARCHED_ITEM_NAME,
            DBHelper.RECENT_SEARCHED_ITEM_TYPE,
            DBHelper.RECENT_SEARCHED_ITEM_TIME
    };

    public static final String[] SEARCH_API_BACKUP_ALL_COLUMNS = {
            DBHelper.SEARCH_API_TYPE,
            DBHelper.SEARCH_API_DATE,
            DBHelper.SEARCH_API_DATA
    };

    public static final String[] NOTIFY_USER_CONVERSATION_ALL_COLUMNS = {
            DBHelper.NOTIFY_USER_CONVERSATION_ID,
            DBHelper.NOTIFY_USER_CONVERSATION_READ_STATUS
    };

    public static final String[] REPORTED_STATION_ALL_COLUMNS = {
            DBHelper.REPORTED_STATION_ID,
            DBHelper.REPORTED_STATION_NAME,
            DBHelper.REPORTED_STATION_IMAGE,
            DBHelper.REPORTED_STATION_COUNTRY,
            DBHelper.REPORTED_STATION_GENRE,
            DBHelper.REPORTED_STATION_CITY,
            DBHelper.REPORTED_STATION_STATE,
            DBHelper.REPORTED_STATION_LANGUAGE,
            DBHelper.REPORTED_STATION_FAILURE_TIME
    };

    /**
     * None of these three statements can be repeated: SQLite's ADD COLUMN fails when the column
     * already exists, unlike the IF NOT EXISTS creates.
     */
    private static final String ALTER_FAVORITE_TABLE_ADD_IMAGE_URL = "ALTER TABLE "+ DBHelper.TABLE_FAVORITES +" ADD COLUMN "+ DBHelper.FAV_IMAGE +" TEXT;";
    private static final String ALTER_RECENT_TABLE_ADD_IMAGE_URL = "ALTER TABLE "+ DBHelper.TABLE_RECENT +" ADD COLUMN "+ DBHelper.REC_IMAGE +" TEXT;";
    /**
     * The default is quoted into the SQL, which gives DEFAULT '0' for the current constant.
     */
    private static final String ALTER_RECENT_TABLE_ADD_IS_SYNCED_COLUMN = "ALTER TABLE "+ DBHelper.TABLE_RECENT +" ADD COLUMN "+ DBHelper.REC_IS_PENDING_TO_SNYC +" TEXT DEFAULT " +"'"+ DBHelper.RECENT_DEFAULT_VALUE_SYNCED +"'"+";";

    private DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Fixes the file name and version; the database itself is opened, and created or upgraded, on
     * the first getReadableDatabase or getWritableDatabase call.
     */
    public DBHelper(Context context) {
        super(context, DBName, null, DBVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Order matters: each ALTER must follow the CREATE of its table. An exception from any
        // statement skips every statement after it and is only printed, so onCreate returns
        // normally with just the tables made so far.
        try {
            db.execSQL(CREATE_TBL_AC);
            db.execSQL(CREATE_FAVORITES);
            db.execSQL(CREATE_RECENTS);
            db.execSQL(CREATE_ALARM_TABLE);
            db.execSQL(CREATE_RECENT_SEARCHES_TABLE);
            // The new favorites and recents tables lack these columns, so adding them here gives a
            // fresh database the same schema an upgraded one ends with.
            db.execSQL(ALTER_FAVORITE_TABLE_ADD_IMAGE_URL);
            db.execSQL(ALTER_RECENT_TABLE_ADD_IMAGE_URL);
            db.execSQL(ALTER_RECENT_TABLE_ADD_IS_SYNCED_COLUMN);
            db.execSQL(CREATE_SEARCH_API_BACKUP_TABLE);
            db.execSQL(CREATE_NOTIFY_USER_CONVERSATION_TABLE);
            db.execSQL(CREATE_REPORTED_STATIONS_TABLE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks one branch by the stored version, and each branch runs only the steps that version
     * lacks; any version pair other than 1 through 4 to 5 changes nothing. An exception stops the
     * branch at that statement and is discarded without logging.
     */
    @Override
    public void onUpgrade(SQLiteDatabase oldDB, int oldVersion, int newVersion) {
        try {
            // Version 1 databases get both image columns, the alarm table, the sync column and the
            // four later tables; e.g. a version 1 recents table ends with rec_image_url and
            // rec_is_pending_to_sync (default '0').
            if (oldVersion == 1 && newVersion == 5) {

                oldDB.execSQL(ALTER_FAVORITE_TABLE_ADD_IMAGE_URL);
                oldDB.execSQL(ALTER_RECENT_TABLE_ADD_IMAGE_URL);
                oldDB.execSQL(CREATE_ALARM_TABLE);
                oldDB.execSQL(ALTER_RECENT_TABLE_ADD_IS_SYNCED_COLUMN);
                oldDB.execSQL(CREATE_RECENT_SEARCHES_TABLE);
                oldDB.execSQL(CREATE_SEARCH_API_BACKUP_TABLE);
                oldDB.execSQL(CREATE_NOTIFY_USER_CONVERSATION_TABLE);
                oldDB.execSQL(CREATE_REPORTED_STATIONS_TABLE);

            } else if (oldVersion == 2 && newVersion == 5) {

                // This branch adds no image columns or alarm table, so a version 2 database is
                // taken to have them already, and it starts at the sync column.
                oldDB.execSQL(ALTER_RECENT_TABLE_ADD_IS_SYNCED_COLUMN);
                oldDB.execSQL(CREATE_RECENT_SEARCHES_TABLE);
                oldDB.execSQL(CREATE_SEARCH_API_BACKUP_TABLE);
                oldDB.execSQL(CREATE_NOTIFY_USER_CONVERSATION_TABLE);
                oldDB.execSQL(CREATE_REPORTED_STATIONS_TABLE);

            } else if (oldVersion == 3 && newVersion == 5) {

                // From version 3 only the four remaining tables are created; the IF NOT EXISTS
                // clauses make any table that already exists a no-op.
                oldDB.execSQL(CREATE_RECENT_SEARCHES_TABLE);
                oldDB.execSQL(CREATE_SEARCH_API_BACKUP_TABLE);
                oldDB.execSQL(CREATE_NOTIFY_USER_CONVERSATION_TABLE);
                oldDB.execSQL(CREATE_REPORTED_STATIONS_TABLE);

            } else if (oldVersion == 4 && newVersion == 5) {

                // Version 4 receives only the notify-conversation and reported-stations tables.
                oldDB.execSQL(CREATE_NOTIFY_USER_CONVERSATION_TABLE);
                oldDB.execSQL(CREATE_REPORTED_STATIONS_TABLE);
            }

        } catch (Exception e) {
        }


    }
}
