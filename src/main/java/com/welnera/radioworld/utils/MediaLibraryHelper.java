/*
 * Serves the media browser tree from three fixed categories built in the constructor, each caching
 * a list of MediaMetadataCompat. retrieveData refills favourites and recents from the local
 * database synchronously. retrieveMedia fetches stations through an async task and replaces the
 * category's cache before answering. getChildren only reads these caches: the root id yields
 * browsable categories, and a category key yields its playable stations. Stations pass through
 * toMetadataList, which drops entries without an id, since that id becomes the media id.
 */
package com.welnera.radioworld.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.welnera.radioworld.R;
import com.welnera.radioworld.asynctask.GetFeaturedStationAutoTask;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.interfaces.OnStationListCallback;
import com.welnera.radioworld.models.MediaDataCompilerDM;
import com.welnera.radioworld.models.StationModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Browse tree for Android Auto and Wear. The root lists the categories (favourites, recents,
 * featured); their children are playable stations whose media id is the station id. Featured
 * stations come from the server, the others from the database.
 */
public class MediaLibraryHelper {

    /**
     * Category keys are paths under the root id, such as "__ROOT__/__FAVORITES__", and getCategory
     * matches them by equality.
     */
    private static final String MEDIA_ROOT = "__ROOT__";
    private static final String KEY_FAVORITES = MEDIA_ROOT + "/__FAVORITES__";
    private static final String KEY_RECENT = MEDIA_ROOT + "/__RECENT__";
    private static final String KEY_FEATURED = MEDIA_ROOT + "/__FEATURED__";

    /**
     * The application context is kept, so holding it does not keep a shorter-lived context alive.
     */
    private Context mContext;
    /**
     * The list order is the order in which getChildren lists the categories under the root.
     */
    private List<MediaDataCompilerDM> mCategories;

    public MediaLibraryHelper(Context context) {
        mContext = context.getApplicationContext();
        mCategories = new ArrayList<>();
        // Only the featured category is marked browseFromApi, and isBrowsable reports exactly that
        // flag.
        mCategories.add(createCategory(R.string.tab_favorites, KEY_FAVORITES, false));
        mCategories.add(createCategory(R.string.tab_recent, KEY_RECENT, false));
        mCategories.add(createCategory(R.string.screens_nav_featured, KEY_FEATURED, true));
    }

    /**
     * Every category starts with an empty list, so getChildren on a category that has not been
     * loaded returns an empty list.
     */
    private MediaDataCompilerDM createCategory(int nameRes, String key, boolean browseFromApi) {
        MediaDataCompilerDM category = new MediaDataCompilerDM();
        category.setCategoryName(mContext.getString(nameRes));
        category.setCategoryKey(key);
        category.setCategoryImageRes(R.drawable.ic_radio_logo);
        category.setBrowseFromApi(browseFromApi);
        category.setMetadataList(new ArrayList<MediaMetadataCompat>());
        return category;
    }

    /**
     * Reloads favourites and recents from the database.
     */
    public void retrieveData() {
        try {
            // The database is opened and closed around the two reads; on any exception it is
            // logged and both caches keep their previous lists.
            DataSource dataSource = new DataSource(mContext);
            dataSource.open();
            List<StationModel> favorites = dataSource.getFavoriteList();
            List<StationModel> recents = dataSource.getAllRecent();
            dataSource.close();
            getCategory(KEY_FAVORITES).setMetadataList(toMetadataList(favorites));
            getCategory(KEY_RECENT).setMetadataList(toMetadataList(recents));
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Never null; empty when the category has nothing cached.
     */
    public List<MediaBrowserCompat.MediaItem> getChildren(String parentId) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        if (MEDIA_ROOT.equals(parentId)) {
            for (MediaDataCompilerDM category : mCategories) {
                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                        .setMediaId(category.getCategoryKey())
                        .setTitle(category.getCategoryName())
                        .setIconUri(Uri.parse("android.resource://" + mContext.getPackageName() + "/" + category.getCategoryImageRes()))
                        .build();
                items.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }
        } else {
            // An unknown parent id, or a category without a list, gives an empty result rather
            // than null.
            MediaDataCompilerDM category = getCategory(parentId);
            if (category != null && category.getMetadataList() != null) {
                for (MediaMetadataCompat metadata : category.getMetadataList()) {
                    items.add(new MediaBrowserCompat.MediaItem(metadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
                }
            }
        }
        return items;
    }

    /**
     * True for a category that is loaded from the server.
     */
    public boolean isBrowsable(String parentId) {
        // False for unknown ids and for the favourites and recents categories.
        MediaDataCompilerDM category = getCategory(parentId);
        return category != null && category.isBrowseFromApi();
    }

    /**
     * Every path shown ends in callback.onComplete: an empty list for an unknown id, an error or a
     * cancel, otherwise the refreshed children. The task is used for whichever category parentId
     * names.
     */
    public void retrieveMedia(final String parentId, final MediaCallback callback) {
        final MediaDataCompilerDM category = getCategory(parentId);
        if (category == null) {
            callback.onComplete(new ArrayList<MediaBrowserCompat.MediaItem>());
            return;
        }
        new GetFeaturedStationAutoTask(new OnStationListCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(List<StationModel> stationList) {
                // The cache is replaced first, so getChildren builds the answer and later calls
                // without a fetch return the same items.
                category.setMetadataList(toMetadataList(stationList));
                callback.onComplete(getChildren(parentId));
            }

            @Override
            public void onError() {
                callback.onComplete(new ArrayList<MediaBrowserCompat.MediaItem>());
            }

            @Override
            public void onCancel() {
                callback.onComplete(new ArrayList<MediaBrowserCompat.MediaItem>());
            }
        });
    }

    /**
     * Linear search over the categories; returns null when nothing matches, including for a null
     * key.
     */
    private MediaDataCompilerDM getCategory(String key) {
        for (MediaDataCompilerDM category : mCategories) {
            if (category.getCategoryKey().equals(key)) {
                return category;
            }
        }
        return null;
    }

    /**
     * A null list gives an empty one; null stations and empty ids are skipped. Example: stations A
     * with id "7", null, and B with id "" yield one item, with media id "7".
     */
    private List<MediaMetadataCompat> toMetadataList(List<StationModel> stations) {
        List<MediaMetadataCompat> metadataList = new ArrayList<>();
        if (stations == null) {
            return metadataList;
        }
        for (StationModel station : stations) {
            if (station == null || TextUtils.isEmpty(station.getStationId())) {
                continue;
            }
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, station.getStationId())
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, station.getStationName())
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, station.getStationGenre())
                    .putString(MediaMetadataCompat.METADATA_KEY_GENRE, station.getStationGenre());
            // The icon URI is set only for a non-empty image URL, so stations without one carry no
            // icon key.
            if (!TextUtils.isEmpty(station.getImageUrl())) {
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, station.getImageUrl());
            }
            metadataList.add(builder.build());
        }
        return metadataList;
    }

    /**
     * Receives the items for one parent; retrieveMedia calls it in each of its outcomes.
     */
    public interface MediaCallback {
        void onComplete(List<MediaBrowserCompat.MediaItem> mediaItems);
    }
}
