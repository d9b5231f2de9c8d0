package com.welnera.radioworld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.fragments.FavoriteFragment;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.utils.ApiDataHelper;
import com.welnera.radioworld.utils.PreferenceHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppApplicationTest {

    private static final String FAVORITE_ADDED = FavoriteFragment.FavoriteDataReciever.FAVORITE_ADDED_TO_FAVORITE;
    private static final String FAVORITE_REMOVED = FavoriteFragment.FavoriteDataReciever.FAVORITE_REMOVED_FROM_FAVORITE;
    private static final String KEY_STATION_MODEL = FavoriteFragment.FavoriteDataReciever.KEY_STATION_MODEL;

    private boolean isFavorite(String stationId) {
        DataSource dataSource = new DataSource(AppApplication.getInstance());
        dataSource.open();
        boolean found = dataSource.isAlreadyInFavorites(stationId);
        dataSource.close();
        return found;
    }

    @Test
    public void favoriteIsStoredAndBroadcastThenRemoved() {
        AppApplication app = (AppApplication) RuntimeEnvironment.getApplication();
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(FAVORITE_ADDED);
        filter.addAction(FAVORITE_REMOVED);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        StationModel station = new StationModel("42", "Radio One", "http://localhost:8765/stream/42", "mp3", "Pop", "India", "");

        assertTrue(app.addToFavorite(station));
        assertFalse("a second add is refused", app.addToFavorite(station));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(isFavorite("42"));
        assertEquals(1, received.size());
        assertEquals(FAVORITE_ADDED, received.get(0).getAction());
        assertEquals("42", ((StationModel) received.get(0).getSerializableExtra(KEY_STATION_MODEL)).getStationId());

        assertTrue(app.removeStationFromFavorite(station));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(isFavorite("42"));
        assertEquals(FAVORITE_REMOVED, received.get(1).getAction());
    }

    @Test
    public void recentlyAccessedEntriesCountUpAndDelete() throws Exception {
        ApiDataHelper helper = ApiDataHelper.getInstance();
        String stored = helper.createUserRecentAccessedData("Genre", "Jazz", "7", "");
        PreferenceHelper.setPrefUserRecentlyAccessedGenre(AppApplication.getInstance(), stored);
        helper.updateUserRecentAccessedData(PreferenceHelper.getPrefUserRecentlyAccessedGenre(AppApplication.getInstance()), "Genre", "Rock", "9", "");
        helper.updateUserRecentAccessedData(PreferenceHelper.getPrefUserRecentlyAccessedGenre(AppApplication.getInstance()), "Genre", "Rock", "9", "");

        List<JSONObject> list = helper.getCountryPreferencesList("Genre");
        assertEquals(2, list.size());
        assertEquals("the most used entry is last", "9", list.get(1).getString("code"));
        assertEquals(2, list.get(1).getInt("count"));
        assertEquals(1, helper.getPosition(list, "9"));

        assertEquals(1, helper.deleteUserRecentAccessData("Genre", "9"));
        assertEquals(0, helper.deleteUserRecentAccessData("Genre", "7"));
        assertTrue(helper.getCountryPreferencesList("Genre").isEmpty());
    }
}
