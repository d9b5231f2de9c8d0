/*
 * Exercises the station chat screens over FirebaseDatabase: a test signs a user in by writing
 * preferences and a user node, opens RecentMessagesActivity from the stations screen's chat button
 * and, if needed, the full chat, then compares the rows drawn by the adapters with the nodes
 * written under message/, group/ and user/. setUp empties the database tree, puts it online, sends
 * the connectivity broadcast and makes station 1001 current, so each test starts from the same
 * state. read() fetches a path with a single-value listener and idles the main looper so the
 * callback has run before it returns. post() writes other users' messages in the shape the app
 * writes its own.
 */
package com.welnera.radioworld.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.TestHost;
import com.welnera.radioworld.activities.RecentMessagesActivity;
import com.welnera.radioworld.activities.StationsActivity;
import com.welnera.radioworld.activities.UserCommentActivity;
import com.welnera.radioworld.activities.UserSignInActivity;
import com.welnera.radioworld.holders.UserMessagesHolder;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.models.messages.Recent;
import com.welnera.radioworld.models.messages.User;
import com.welnera.radioworld.utils.PreferenceHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Station chat (recent messages and the full chat) over the Firebase replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ChatJobTest {

    /**
     * Station id used both as the chat node key and as each message's receiver id.
     */
    private static final String STATION = "1001";

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        Context app = AppApplication.getInstance();
        // The system's sticky connectivity broadcast, which a receiver gets as it registers.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The database stand-in lives as long as the process: start each run with an empty tree.
        db().removeValue();
        // One test takes the database offline, so it is put online again before each test.
        FirebaseDatabase.getInstance().goOnline();
        // The station the user is listening to.
        StationModel station = new StationModel();
        // The chat screens take the station's id and name from the current model.
        station.setStationId(STATION);
        station.setStationName("Bay Breeze FM");
        station.setStreamLink("http://localhost:8765/stream/1001");
        AppApplication.getInstance().setCurrentModel(station);
    }

    @Test
    public void quickReplyInRecentMessagesAppearsInItsListAndUnderTheStationsMessages() throws Exception {
        signIn("u7", "Ann");
        final RecentMessagesActivity recent = openRecentMessagesFromTheStationScreen();
        // With no messages, the recent list shows an empty text naming the station.
        waitForText(recent.getWindow().getDecorView(), "No comments yet for Bay Breeze FM.\nBe the first to write one!");

        recent.findViewById(R.id.like_button).performClick();
        waitForText(recent.findViewById(R.id.id_recent_comments_rv), "\uD83D\uDC4D");

        // The quick reply is the only message under the station, with sender, receiver, user name
        // and isAdmin 0.
        Map<?, ?> message = onlyChild(read("message/" + STATION));
        assertEquals(Arrays.asList("\uD83D\uDC4D", "u7", STATION, "Ann", 0L), Arrays.asList(message.get("text"),
                message.get("idSender"), message.get("idReceiver"), message.get("userName"), message.get("isAdmin")));
        // Posting also adds the sender to the group's member list and stores the group's name.
        assertEquals(Collections.singletonList("u7"), read("group/" + STATION + "/member"));
        assertEquals("Bay Breeze FM", read("group/" + STATION + "/groupInfo/name"));
    }

    @Test
    public void recentMessagesShowsTheLastFiveLiveOthersAndTheBroadcasterApartFromTheUsersOwn() throws Exception {
        signIn("u7", "Ann");
        // The member list already holds u9 before anything is posted.
        db().child("group").child(STATION).child("member").setValue(Arrays.asList("u9"));
        post("u9", "Bob", 0, "first");
        post("u7", "Ann", 0, "mine");
        post("a1", "Admin", 1, "Welcome to the show");
        post("u9", "Bob", 0, "second");
        post("u9", "Bob", 0, "third");
        post("u9", "Bob", 0, "fourth");
        final RecentMessagesActivity recent = openRecentMessagesFromTheStationScreen();
        RecyclerView list = (RecyclerView) recent.findViewById(R.id.id_recent_comments_rv);
        waitForText(list, "fourth");
        // Six messages were posted and the window keeps the last five, so "first" is dropped; the
        // user's own message sits on the right and an isAdmin message is labelled Broadcaster, not
        // by its user name.
        assertEquals(Arrays.asList("R:mine", "L:Broadcaster:Welcome to the show", "L:Bob:second", "L:Bob:third",
                "L:Bob:fourth"), rows(list));

        post("u9", "Bob", 0, "fifth");
        waitForText(list, "fifth");
        // The oldest leaves the window of five.
        assertEquals(Arrays.asList("L:Broadcaster:Welcome to the show", "L:Bob:second", "L:Bob:third", "L:Bob:fourth",
                "L:Bob:fifth"), rows(list));

        recent.findViewById(R.id.love_emo_button).performClick();
        waitForText(list, "\uD83D\uDE0D");
        // u7 is appended after u9, so joining extends the existing member list instead of
        // replacing it.
        assertEquals(Arrays.asList("u9", "u7"), read("group/" + STATION + "/member"));
    }

    @Test
    public void commentTypedInTheFullChatAppearsInItsList() throws Exception {
        signIn("u7", "Ann");
        post("u9", "Bob", 0, "Hello from Bob");
        UserCommentActivity comments = openFullChat(openRecentMessagesFromTheStationScreen());
        RecyclerView list = (RecyclerView) comments.findViewById(R.id.screens_comments_rv);
        waitForText(list, "Hello from Bob");

        // Sending with an empty box writes nothing: only Bob's message remains.
        comments.findViewById(R.id.screens_comment_send_btn).performClick();
        TestHost.runFor(200);
        assertEquals(1, ((Map<?, ?>) read("message/" + STATION)).size());

        EditText box = (EditText) comments.findViewById(R.id.screens_comment_et);
        box.setText("Great show");
        comments.findViewById(R.id.screens_comment_send_btn).performClick();
        waitForText(list, "Great show");
        // The box is cleared once the comment has been sent.
        assertEquals("", box.getText().toString());
        assertEquals(Arrays.asList("L:Bob:Hello from Bob", "R:Great show"), rows(list));
        assertEquals(Collections.singletonList("u7"), read("group/" + STATION + "/member"));
        // Analytics hits are read back from the log under the Analytics tag.
        assertTrue(analyticsHits().contains("CHAT_COMMENT_POSTED"));

        RecyclerView strip = (RecyclerView) comments.findViewById(R.id.screens_short_messages_rv);
        String shortMessage = comments.getResources().getStringArray(R.array.screens_short_chat_messages)[0];
        // Tapping the first short message in the strip sends that text at once, making three
        // messages in all.
        strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.id_short_message_text_view).performClick();
        waitForText(list, shortMessage);
        assertEquals(3, ((Map<?, ?>) read("message/" + STATION)).size());
    }

    @Test
    public void withoutASignedInUserTheQuickRepliesHideAndACommentAsksForSignInFirst() throws Exception {
        RecentMessagesActivity recent = openRecentMessagesFromTheStationScreen();
        // With nobody signed in, the quick reply buttons are hidden.
        assertFalse(recent.findViewById(R.id.emo_icon_view).isShown());

        UserCommentActivity comments = openFullChat(recent);
        ((EditText) comments.findViewById(R.id.screens_comment_et)).setText("Hi all");
        comments.findViewById(R.id.screens_comment_send_btn).performClick();
        // A send without a user opens sign-in for a result and writes nothing to the database.
        ShadowActivity.IntentForResult signIn = shadowOf(comments).getNextStartedActivityForResult();
        assertEquals(UserSignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        TestHost.runFor(200);
        assertNull(read("message/" + STATION));

        signIn("u7", "Ann");
        // After sign-in returns RESULT_OK, the next send posts the text still in the box.
        shadowOf(comments).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        comments.findViewById(R.id.screens_comment_send_btn).performClick();
        waitForText(comments.findViewById(R.id.screens_comments_rv), "Hi all");
    }

    @Test
    public void chatScreensKeepTheDatabaseOnlineUntil30SecondsAfterTheLastOneStops() throws Exception {
        signIn("u7", "Ann");
        // Starting offline shows that opening a chat screen is what brings the database online.
        FirebaseDatabase.getInstance().goOffline();
        ActivityController<RecentMessagesActivity> recent = Robolectric.buildActivity(RecentMessagesActivity.class).setup();
        assertEquals(true, connected());

        recent.get().findViewById(R.id.id_post_comment_btn).performClick();
        ActivityController<UserCommentActivity> comments =
                Robolectric.buildActivity(UserCommentActivity.class, shadowOf(recent.get()).getNextStartedActivity()).setup();
        // The full chat is still running, so destroying the recent screen keeps the database
        // online even after 40 s.
        recent.pause().stop().destroy();
        idle(Duration.ofSeconds(40));
        assertEquals(true, connected());

        comments.pause().stop();
        // Trace: stop, 29 s still online; a restart within 2 s resets the timer; after a new stop,
        // 29 s is still online and 31 s is offline, so the 30 s count starts at the last stop.
        idle(Duration.ofSeconds(29));
        assertEquals(true, connected());
        comments.restart();
        idle(Duration.ofSeconds(2));
        comments.stop();
        idle(Duration.ofSeconds(29));
        assertEquals(true, connected());
        idle(Duration.ofSeconds(2));
        assertEquals(false, connected());
        comments.restart();
        // Restarting the screen reconnects right away, without idling.
        assertEquals(true, connected());
    }

    /** Stores the user the way UserSignInActivity.saveUserToDatabase does. */
    private static void signIn(String id, String name) throws Exception {
        // Writes the same JSON fields and user id into preferences that the app reads for the
        // signed-in user.
        Context app = AppApplication.getInstance().getApplicationContext();
        JSONObject json = new JSONObject();
        json.put("user_id", id);
        json.put("user_image", "http://localhost:8765/img/user/" + id + ".png");
        json.put("user_name", name);
        json.put("user_gender", "female");
        json.put("user_login_type", "google");
        PreferenceHelper.setUserData(app, json.toString());
        PreferenceHelper.setUserId(app, id);
        User user = new User();
        user.name = name;
        user.avata = json.getString("user_image");
        // The user node holds the name and image shown beside that user's messages.
        db().child("user/" + id).setValue(user);
    }

    private static RecentMessagesActivity openRecentMessagesFromTheStationScreen() {
        Activity stations = Robolectric.buildActivity(StationsActivity.class).setup().get();
        stations.findViewById(R.id.id_chat_fab).performClick();
        Intent next = shadowOf(stations).getNextStartedActivity();
        assertEquals(RecentMessagesActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(RecentMessagesActivity.class, next).setup().get();
    }

    private static UserCommentActivity openFullChat(RecentMessagesActivity recent) {
        recent.findViewById(R.id.id_post_comment_btn).performClick();
        assertTrue(recent.isFinishing());
        Intent next = shadowOf(recent).getNextStartedActivity();
        assertEquals(UserCommentActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(UserCommentActivity.class, next).setup().get();
    }

    /** Another user's (or the broadcaster's) message, pushed as the app pushes its own. */
    private static void post(String sender, String name, long isAdmin, String text) {
        Recent message = new Recent();
        message.setText(text);
        message.setIdSender(sender);
        message.setIdReceiver(STATION);
        message.setIsAdmin(isAdmin);
        message.setTimestamp(System.currentTimeMillis());
        message.setUserImage("");
        message.setUserName(name);
        // push() gives each message its own key under the station, as the app's own sends do.
        db().child("message").child(STATION).push().setValue(message);
    }

    private static Object connected() {
        // Reads the database's connection flag as a Boolean.
        return read(".info/connected");
    }

    private static DatabaseReference db() {
        return FirebaseDatabase.getInstance().getReference();
    }

    private static Object read(String path) {
        // A one-element array lets the listener hand back the value; it stays null when the node
        // is missing or the callback has not run.
        final Object[] value = new Object[1];
        db().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The single-value callback is posted to the main looper, so idling runs it before the
        // value is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    private static Map<?, ?> onlyChild(Object node) {
        // Fails unless the node has exactly one child, then returns that child's fields.
        assertEquals(1, ((Map<?, ?>) node).size());
        return (Map<?, ?>) ((Map<?, ?>) node).values().iterator().next();
    }

    /** The rows as the list's adapter draws them: "R:text" on the user's side, "L:name:text" others. */
    @SuppressWarnings("unchecked")
    private static List<String> rows(RecyclerView list) {
        // Each position gets a freshly created and bound holder, so rows scrolled off screen are
        // counted too.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            List<String> texts = TestHost.visibleTexts(holder.itemView);
            // A UserMessagesHolder row gives its second text; for any other row the first text is
            // cut at its separator to leave the sender's name.
            rows.add(holder instanceof UserMessagesHolder ? "R:" + texts.get(1)
                    : "L:" + texts.get(0).split(" \u2022 ")[0] + ":" + texts.get(1));
        }
        return rows;
    }

    private static String analyticsHits() {
        String hits = "";
        // Joins the messages logged under the Analytics tag so a caller can search for an event
        // name.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            hits += item.msg + "\n";
        }
        return hits;
    }

    private static void waitForText(final android.view.View view, final String text) throws Exception {
        TestHost.waitFor("\"" + text + "\" shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until the view tree shows the exact text.
                return TestHost.visibleTexts(view).contains(text);
            }
        });
    }

    private static void idle(Duration duration) {
        // Moves the main looper clock forward, so delayed tasks such as the 30 s disconnect can
        // fall due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
