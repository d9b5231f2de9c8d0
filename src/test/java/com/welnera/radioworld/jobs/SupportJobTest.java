/*
 * Exercises the support flows against BackendServer over HTTP: feedback from the drawer, inbox
 * conversations, station suggestions that need sign-in first, and pushes fed into
 * MyFirebaseMessagingService. Users are signed in by writing preferences directly. Screens are
 * built through start(), which sends the connectivity broadcast and idles the main looper because
 * the screens load on it. Results from child screens are handed back with receiveResult and the
 * captured intent. The backend's conversation list, read through list() and post(), is used to
 * check what was sent.
 */
package com.welnera.radioworld.jobs;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.MediaHost;
import com.welnera.radioworld.R;
import com.welnera.radioworld.TestHost;
import com.welnera.radioworld.activities.*;
import com.welnera.radioworld.service.MyFirebaseMessagingService;
import com.welnera.radioworld.utils.PreferenceHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;

import java.io.OutputStream;
import java.net.*;
import java.util.*;

import server.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Feedback, suggesting a station, and the customer-support inbox. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp", shadows = {MediaHost.Session.class, MediaHost.Controller.class, MediaHost.Transport.class, MediaHost.Starts.class})
public class SupportJobTest {

    @Before
    public void setUp() throws Exception {
        // Starts the media host that the @Config shadows rely on, before each test.
        MediaHost.start();
    }

    @Test
    public void feedbackFromTheDrawerIsSentAndKeptByTheBackend() throws Exception {
        signIn("u-feedback");
        PlayerActivityDrawer main = start(PlayerActivityDrawer.class, null);
        tapDrawer(main, R.id.nav_screens_feedback);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The feedback menu has five entries; the last one, position 4, is the one expected to
        // open FeedbackActivity with the type "Feedback".
        assertEquals(5, menu.getListView().getCount());
        menu.getListView().performItemClick(null, 4, 4);

        Activity feedback = open(main, FeedbackActivity.class);
        // An empty message is submitted first; 500 ms later the form must still be open.
        feedback.findViewById(R.id.btn_submit).performClick();
        TestHost.runFor(500);
        assertFalse("an empty message is not sent", feedback.isFinishing());
        send(feedback, "Lovely app, thanks");
        assertEquals(Activity.RESULT_OK, shadowOf(feedback).getResultCode());
        // The list is newest first, so index 0 is the message just sent.
        JSONObject kept = list("u-feedback").getJSONObject(0);
        assertEquals("Feedback", kept.getString("problem_type"));
        assertEquals("Lovely app, thanks", kept.getString("message"));
    }

    @Test
    public void aConversationsReplyIsPostedAndListed() throws Exception {
        signIn("u-reply");
        UserSupportActivity inbox = start(UserSupportActivity.class, null);
        inbox.findViewById(R.id.problem_with_app_fab_btn).performClick();
        IntentForResult request = shadowOf(inbox).getNextStartedActivityForResult();
        Activity feedback = start(FeedbackActivity.class, request.intent);
        send(feedback, "The sleep timer stops early");
        // The feedback form's own result code is forwarded so the inbox reloads and lists the new
        // conversation.
        shadowOf(inbox).receiveResult(request.intent, shadowOf(feedback).getResultCode(), null);
        waitForText(inbox, "The sleep timer stops early");

        row(inbox, 0).performClick();
        Activity conversation = open(inbox, UserSupportMessagesActivity.class);
        waitForText(conversation, "Our reply");
        type(conversation, R.id.ed_message, "It still stops after ten minutes");
        conversation.findViewById(R.id.message_send_btn).performClick();
        waitForText(conversation, "It still stops after ten minutes");
        // Posting a reply should set the conversation's status on the backend to "Open".
        TestHost.waitFor("the reply posted", () -> list("u-reply").getJSONObject(0).getString("status").equals("Open"));

        // Reopening the conversation shows the reply again, so it was kept on the backend and not
        // only on screen.
        row(inbox, 0).performClick();
        waitForText(open(inbox, UserSupportMessagesActivity.class), "It still stops after ten minutes");
    }

    @Test
    public void aSuggestedStationWaitsForSignInThenIsCheckedAndSent() throws Exception {
        PlayerActivityDrawer main = start(PlayerActivityDrawer.class, null);
        // Waits until the main screen shows its loaded content before the drawer is used.
        waitForText(main, "United States");
        tapDrawer(main, R.id.nav_screens_suggest_station);
        Activity suggest = open(main, SuggestUpdateActivity.class);
        // With no stored user, the suggestion screen first starts sign-in for a result.
        IntentForResult request = shadowOf(suggest).getNextStartedActivityForResult();
        assertEquals(UserSignInActivity.class.getName(), request.intent.getComponent().getClassName());
        // The user is stored before the result arrives, so the form sees a signed-in user when it
        // resumes.
        signIn("u-suggest");
        shadowOf(suggest).receiveResult(request.intent, Activity.RESULT_OK, null);
        EditText genre = (EditText) suggest.findViewById(R.id.suggest_edit_station_genre);
        type(suggest, R.id.suggest_edit_station_name, "Harbour Radio");
        type(suggest, R.id.suggest_edit_station_link, "http://localhost:8765/stream/1001");
        suggest.findViewById(R.id.suggest_edit_button_post).performClick();
        // With no genre, the post is refused and the error is set on the genre field.
        assertNotNull("the genre is required", genre.getError());

        genre.setText("Pop");
        suggest.findViewById(R.id.suggest_edit_button_post).performClick();
        TestHost.waitFor("the suggestion sent", suggest::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(suggest).getResultCode());
        assertEquals("Radio Station Request", list("u-suggest").getJSONObject(0).getString("problem_type"));
    }

    @Test
    public void aStationNotWorkingAnswerPlaysTheStationItNames() throws Exception {
        signIn("u-station");
        // The extras every "station not working" row item sends.
        Activity feedback = start(FeedbackActivity.class, new Intent().putExtra("feedback_selected_position", 2)
                .putExtra("feedback_station_id", "1002").putExtra("feedback_station_name", "Golden Gate Jazz"));
        // Passing null keeps the message that the station extras prefilled: "<name> is not
        // working."
        send(feedback, null);
        assertEquals("Golden Gate Jazz is not working.", list("u-station").getJSONObject(0).getString("message"));

        UserSupportActivity inbox = start(UserSupportActivity.class, null);
        waitForText(inbox, "Golden Gate Jazz is not working.");
        row(inbox, 0).performClick();
        Activity conversation = open(inbox, UserSupportMessagesActivity.class);
        waitForText(conversation, "Our reply");
        conversation.findViewById(R.id.id_play_ib).performClick();
        // The stop button appears once playback starts; the station then playing must be the one
        // the conversation names, "1002".
        TestHost.waitFor("the station to play", () -> conversation.findViewById(R.id.id_stop_ib).isShown());
        assertEquals("1002", AppApplication.getInstance().getCurrentModel().getStationId());
    }

    @Test
    public void anUnreadAnswerIsCountedMarkedSeenAndRatedSatisfied() throws Exception {
        signIn("u-unread");
        // Creates the conversation directly through the report endpoint and keeps its com_id for
        // the push.
        String comId = post("api/user/report", new JSONObject().put("user_id", "u-unread")
                .put("problem_type", "New Feature").put("message", "Dark mode please")).getJSONObject("Data").getString("com_id");
        // A push of type "10" that carries this com_id is expected to make the drawer badge read
        // "1".
        push("10", "com_id", comId, "header", "Support", "message", "We answered", "problem_type", "New Feature");

        PlayerActivityDrawer main = start(PlayerActivityDrawer.class, null);
        View badge = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.nav_screens_customer_support).getActionView().findViewById(R.id.screens_nav_badge_tv);
        assertEquals("1", ((TextView) badge).getText().toString());
        tapDrawer(main, R.id.nav_screens_customer_support);
        Activity inbox = open(main, UserSupportActivity.class);
        waitForText(inbox, "Dark mode please");
        assertTrue(row(inbox, 0).findViewById(R.id.id_notification_icon).isShown());

        row(inbox, 0).performClick();
        IntentForResult request = shadowOf(inbox).getNextStartedActivityForResult();
        Activity conversation = start(UserSupportMessagesActivity.class, request.intent);
        waitForText(conversation, "Our reply");
        // Opening the conversation should set seen to "1" on the backend.
        TestHost.waitFor("the answer marked seen", () -> list("u-unread").getJSONObject(0).getString("seen").equals("1"));
        // A like is expected to close the conversation and hide the rating panel.
        conversation.findViewById(R.id.like_ib).performClick();
        waitForText(conversation, "Closed");
        assertFalse(conversation.findViewById(R.id.id_user_experience_rl).isShown());

        shadowOf(inbox).receiveResult(request.intent, shadowOf(conversation).getResultCode(), null);
        waitForText(inbox, "Closed");
        // After the result comes back, the row shows "Closed" and the unread icon is gone.
        assertFalse(row(inbox, 0).findViewById(R.id.id_notification_icon).isShown());
    }

    @Test
    public void aProblemsResponseOpensFromItsNotification() throws Exception {
        push("5", "subject", "Station Not Working", "response", "It plays again.", "st_id_problem", "1002", "heading", "Fixed");
        List<Notification> shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The newest notification's content intent holds the intent that opens the response
        // screen.
        ActivityController<NotificationUserProblemResponseActivity> screen = Robolectric.buildActivity(
                NotificationUserProblemResponseActivity.class, shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent()).setup();
        assertTrue(TestHost.visibleTexts(screen.get().getWindow().getDecorView()).containsAll(Arrays.asList("Station Not Working", "It plays again.")));

        // A second response reaches the open screen, and it still shows as back closes the screen.
        push("5", "subject", "Slow Stream", "response", "Buffer raised.", "st_id_problem", "1003", "heading", "Fixed");
        shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // newIntent delivers the second response to the screen already open, rather than building
        // a new one.
        screen.newIntent(shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent());
        screen.get().onBackPressed();
        assertEquals("Slow Stream", ((TextView) screen.get().findViewById(R.id.id_user_problem_title)).getText().toString());
    }

    /** Stores a user as UserSignInActivity.saveUserToDatabase does. */
    private static void signIn(String userId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceHelper.setUserData(app, new JSONObject().put("user_id", userId).put("user_social_id", "g-" + userId)
                .put("user_image", "").put("user_name", "Ada").put("user_email", "ada@example.org").put("user_dob", "")
                .put("user_gender", "").put("user_acsess_token", "t").put("user_login_type", "GMail").toString());
        PreferenceHelper.setUserId(app, userId);
    }

    /** A push as the push server delivers it. */
    private static void push(String type, String... keyValues) {
        // noti_type is always set, and the rest are read as key/value pairs; an odd count throws
        // on keyValues[i + 1].
        Map<String, String> data = new HashMap<>();
        data.put("noti_type", type);
        for (int i = 0; i < keyValues.length; i += 2)
            data.put(keyValues[i], keyValues[i + 1]);
        // The service is created and onMessageReceived is called directly with "support" as the
        // sender.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage("support", data));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void tapDrawer(Activity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
    }

    /** Types the message (null keeps the prefilled one), submits it and waits for the form to close. */
    private static void send(Activity feedback, String message) throws Exception {
        if (message != null)
            type(feedback, R.id.ed_message, message);
        feedback.findViewById(R.id.btn_submit).performClick();
        // Submission ends only when the form finishes, which happens once the backend answers.
        TestHost.waitFor("the form sent", feedback::isFinishing);
    }

    /** Starts the screen the activity started last, as the program starts it. */
    private static Activity open(Activity from, Class<? extends Activity> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Takes the next started intent off the queue and checks that it targets the expected
        // screen before building it.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return start(screen, next);
    }

    /** Screens load on the sticky connectivity broadcast: a device sends it after onCreate, Robolectric inside it. */
    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // The broadcast is sent after setup so that receivers registered during creation get it;
        // idling the looper runs them.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View row(Activity inbox, int position) throws Exception {
        // Running for 100 ms lets the RecyclerView lay out; a position that isn't laid out gives
        // null and a NullPointerException.
        TestHost.runFor(100);
        return ((RecyclerView) inbox.findViewById(R.id.id_user_queries_recycler_view)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The user's conversations as the backend stand-in keeps them, newest first. */
    private static JSONArray list(String userId) throws Exception {
        // The answer's "data" object holds the conversations under "Data".
        return post("api/support/list", new JSONObject().put("user_id", userId)).getJSONArray("Data");
    }

    private static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BackendServer.BASE_URL + path).openConnection();
        // Enabling output makes HttpURLConnection send the JSON body as a POST.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The "\A" delimiter reads the whole response as one token; an empty body throws
            // NoSuchElementException.
            return new JSONObject(in.useDelimiter("\\A").next()).getJSONObject("data");
        }
    }

    private static void waitForText(Activity activity, String text) throws Exception {
        // Matches the exact text of a visible view, and the quoted text names the wait if it times
        // out.
        TestHost.waitFor("\"" + text + "\"", () -> TestHost.visibleTexts(activity.getWindow().getDecorView()).contains(text));
    }
}
