package com.welnera.radioworld.asynctask;

import android.os.AsyncTask;
import android.os.Looper;

import com.welnera.radioworld.interfaces.OnCountryStationListCallback;
import com.welnera.radioworld.models.CountryModel;
import com.welnera.radioworld.models.StationModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's network tasks, as its screens start them, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendTasksTest {

    @Before
    public void startServer() throws Exception {
        BackendServer.start();
    }

    /** Lets the task's worker run and its callbacks reach the main looper. */
    private static void await(AsyncTask<?, ?, ?> task) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    @Test
    public void countryStationsComeAsFirstPageThenTheRestAppended() throws Exception {
        BackendServer.setPageSize(5);
        try {
            CountryModel country = new CountryModel();
            country.setCountryIsoCode("US");
            final List<StationModel> shown = new ArrayList<>();
            OnCountryStationListCallback callback = new OnCountryStationListCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onComplete(List<StationModel> stationList, Object stationState) {
                    shown.addAll(stationList);
                }

                @Override
                public void onCancel() {
                }
            };

            await(new GetCountryStationTask(callback, country, false));
            assertEquals(5, shown.size());
            assertEquals("Empire News Radio", shown.get(0).getStationName());

            await(new GetCountryStationTask(callback, country, true));
            Set<String> ids = new HashSet<>();
            for (StationModel station : shown) {
                ids.add(station.getStationId());
                assertEquals("US", station.getStationCountryCode());
            }
            assertEquals(10, shown.size());
            assertEquals(10, ids.size());
        } finally {
            BackendServer.setPageSize(100);
        }
    }

    private List<StationModel> search(String keyword) throws Exception {
        final List<StationModel> result = new ArrayList<>();
        await(new GetSearchTermTask(keyword, "", "", "", "", "", "FM", "", "", new GetSearchTermTask.CallBack() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(List<StationModel> items) {
                result.addAll(items);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError() {
            }
        }));
        return result;
    }

    @Test
    public void searchGivesNoResultOrTheMatchingStations() throws Exception {
        assertTrue(search("polka").isEmpty());

        Set<String> names = new HashSet<>();
        for (StationModel station : search("jazz")) {
            names.add(station.getStationName());
        }
        assertEquals(3, names.size());
        assertTrue(names.contains("Jazz Montreal"));
        assertTrue(names.contains("Spree Jazz Berlin"));
        assertTrue(names.contains("Golden Gate Jazz"));
    }

    @Test
    public void stationInfoBecomesAStationWithItsStream() throws Exception {
        final StationModel[] result = new StationModel[1];
        await(new GetStationStream("1013", new GetStationStream.OnStationStreamListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onStreamResponse(StationModel stationModel, String stationId) {
                result[0] = stationModel;
            }
        }));
        assertNotNull(result[0]);
        assertEquals("Jazz Montreal", result[0].getStationName());
        assertEquals("http://localhost:8765/stream/1013", result[0].getStreamLink());
        assertEquals("AAC", result[0].getStreamType());
    }

    /** Collects the raw answer of the support tasks, which the screens parse themselves. */
    private static class Answer implements UserReportTask.CallBack, UserPostMessageTask.CallBack,
            GetUserCommunicationListTask.CallBack, GetUserCommunicationMessagesTask.CallBack {
        String mResponse;

        @Override
        public void onStart() {
        }

        @Override
        public void onComplete(String response) {
            mResponse = response;
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError() {
        }

        JSONObject data() throws Exception {
            return new JSONObject(mResponse).getJSONObject("data");
        }
    }

    @Test
    public void supportMessagesPostedAreReadBack() throws Exception {
        Answer report = new Answer();
        await(new UserReportTask("u-test", "ann@example.org", "Station Not Working", "No sound", "2025-03-01 10:00:00",
                "1025", "Elbe Rock", "", "", "", "", "", "", report));
        assertEquals(3, report.data().getInt("ErrorCode"));
        String comId = report.data().getJSONObject("Data").getString("com_id");

        Answer list = new Answer();
        await(new GetUserCommunicationListTask("u-test", list));
        JSONArray conversations = list.data().getJSONArray("Data");
        assertEquals(comId, conversations.getJSONObject(0).getString("com_id"));
        assertEquals("No sound", conversations.getJSONObject(0).getString("message"));

        Answer post = new Answer();
        await(new UserPostMessageTask("u-test", comId, "Still silent", "2025-03-01 11:00:00", post));
        assertEquals(3, post.data().getInt("ErrorCode"));

        Answer messages = new Answer();
        await(new GetUserCommunicationMessagesTask(comId, messages));
        JSONArray thread = messages.data().getJSONArray("Data");
        JSONObject last = thread.getJSONObject(thread.length() - 1);
        assertEquals("Still silent", last.getString("message"));
        assertEquals("u-test", last.getString("user_id"));
    }
}
