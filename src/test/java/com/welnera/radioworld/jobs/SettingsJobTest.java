/*
 * Drives the settings screen end to end under Robolectric: each test builds the main drawer
 * activity, opens SettingsActivity from its drawer item and taps preference rows by key through
 * clickPreference. Sign-in runs from the settings row into UserSignInActivity, where the Google
 * profile step is fed by reflection, and is then checked in the preferences, the BackendServer
 * user map and the Firebase database. Sign-out, the web subscription form and the stop-triggered
 * subscription check all read and write the same PreferenceHelper state. setUp must run first: it
 * starts the TestHost service and gives the package a signature.
 */
package com.welnera.radioworld.jobs;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.os.Process;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.view.ViewPager;
import android.widget.*;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.api.services.people.v1.model.*;
import com.google.firebase.database.*;
import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.TestHost;
import com.welnera.radioworld.activities.PlayerActivityDrawer;
import com.welnera.radioworld.activities.SettingsActivity;
import com.welnera.radioworld.activities.SubscribeUsActivity;
import com.welnera.radioworld.activities.UserSignInActivity;
import com.welnera.radioworld.asynctask.SubscribeUsTask;
import com.welnera.radioworld.models.messages.User;
import com.welnera.radioworld.service.MusicService;
import com.welnera.radioworld.utils.PreferenceHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.Map;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Settings, sign-in and sign-out, web subscription; from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    private MusicService mService;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // The service is kept because the stop test reaches its private mSession field.
        mService = TestHost.start();
        mApp = RuntimeEnvironment.getApplication();
        // An installed app is signed; UserSignInActivity logs its key hash.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).signatures =
                new Signature[]{new Signature("30820122")};
    }

    @Test
    public void startupScreenPreferenceOpensTheMainScreenOnThatTab() throws Exception {
        PreferenceFragment fragment = openSettingsFromTheDrawer();
        clickPreference(fragment, "startScreenNew");
        TestHost.runFor(100);
        // Position 1 is the second entry of the list dialog; the test expects it to give the
        // summary "Favorites" and pager page 1.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        TestHost.runFor(100);
        assertEquals("Favorites", fragment.findPreference("startScreenNew").getSummary());
        // The consent stand-in answers "not in the EEA": no consent row.
        assertNull(fragment.findPreference("pref_consent_settings"));

        // A newly built main activity reads the stored start screen when it is created, so its
        // pager opens on item 1.
        PlayerActivityDrawer main = Robolectric.buildActivity(PlayerActivityDrawer.class).setup().get();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.screens_view_pager)).getCurrentItem());
    }

    @Test
    public void signInFromSettingsReachesTheProvidersAndStoresTheUserTheBackendNames() throws Exception {
        PreferenceFragment fragment = openSettingsFromTheDrawer();
        SettingsActivity settings = (SettingsActivity) fragment.getActivity();
        // With no stored user this one key shows "Sign in"; the same row flips to "Sign out" once
        // a user is stored.
        assertEquals("Sign in", fragment.findPreference("signOutKey").getTitle());
        clickPreference(fragment, "signOutKey");
        // The captured intent serves twice: it builds UserSignInActivity here, and later it
        // delivers the result back to settings.
        IntentForResult forResult = shadowOf(settings).getNextStartedActivityForResult();
        UserSignInActivity signIn = Robolectric.buildActivity(UserSignInActivity.class, forResult.intent).setup().get();
        signIn.findViewById(R.id.facebook_login_btn).performClick();
        // started() takes the next started intent off the queue, so each button's check must
        // follow its own click.
        assertEquals(FacebookActivity.class.getName(), started(signIn));
        signIn.findViewById(R.id.google_login_btn).performClick();
        assertEquals(SignInHubActivity.class.getName(), started(signIn));

        answerFromAGoogleProfile(signIn);
        TestHost.waitFor("the sign-in screen to finish", signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        String userId = PreferenceHelper.getUserId(mApp);
        JSONObject user = new JSONObject(PreferenceHelper.getUserData(mApp));
        // The People birthday month 3 shows as "1990-3-7" with no zero padding, and the gender
        // comes from the Gender value.
        assertEquals(userId + "|GMail|1990-3-7|female", user.getString("user_id") + "|" + user.getString("user_login_type")
                + "|" + user.getString("user_dob") + "|" + user.getString("user_gender"));
        // The backend keys users by login type and social id, so the profile set by
        // answerFromAGoogleProfile gives "GMail:g-1001".
        JSONObject posted = backendUser("GMail:g-1001");
        assertEquals("female|1990-3-7", posted.getString("user_gender") + "|" + posted.getString("user_dob"));
        // A one-element array lets the anonymous listener hand its value out to the test thread.
        final User[] stored = new User[1];
        FirebaseDatabase.getInstance().getReference().child("user/" + userId).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                stored[0] = snapshot.getValue(User.class);
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        // The listener fires asynchronously, so the test polls until it has a user whose name
        // matches.
        TestHost.waitFor("the Firebase user", () -> stored[0] != null && stored[0].name.equals("Ada Lovelace"));

        // Delivering RESULT_OK makes settings refresh the row, which now shows the signed-in title
        // and summary.
        shadowOf(settings).receiveResult(forResult.intent, Activity.RESULT_OK, new Intent());
        assertEquals("Sign out", fragment.findPreference("signOutKey").getTitle());
        assertEquals("You are signed in", fragment.findPreference("signOutKey").getSummary());
    }

    @Test
    public void signOutClearsTheStoredUserAndSignsOutOfTheProviderItNames() throws Exception {
        storeSignedInUser("u7", "Facebook");
        // The token belongs to this app's Facebook id with user "fb-7"; the other fields are left
        // null. It gives sign-out a provider session to end.
        AccessToken.setCurrentAccessToken(new AccessToken("token", mApp.getString(R.string.facebook_app_id), "fb-7",
                null, null, null, null, null, null));
        PreferenceFragment fragment = openSettingsFromTheDrawer();
        assertEquals("Sign out", fragment.findPreference("signOutKey").getTitle());
        // When a user is stored, the tap signs out at once with no dialog, so the title has
        // changed by the next line.
        clickPreference(fragment, "signOutKey");
        assertEquals("Sign in", fragment.findPreference("signOutKey").getTitle());
        assertNull(PreferenceHelper.getUserData(mApp));
        assertNull(PreferenceHelper.getUserId(mApp));
        assertNull(AccessToken.getCurrentAccessToken());

        // Google's client has no Play services to connect to here; the stored user goes all the same.
        storeSignedInUser("u8", "GMail");
        // A saved default Google account means getLastSignedInAccount would return it unless
        // sign-out clears this storage.
        Storage.getInstance(mApp).saveDefaultGoogleSignInAccount(GoogleSignInAccount.createDefault(), GoogleSignInOptions.DEFAULT_SIGN_IN);
        // A new settings screen is opened so that the row reads the newly stored GMail user.
        clickPreference(openSettingsFromTheDrawer(), "signOutKey");
        assertNull(PreferenceHelper.getUserData(mApp));
        assertNull(GoogleSignIn.getLastSignedInAccount(mApp));
    }

    @Test
    public void subscribeFormSentGetsTheUnpaidAnswerAndAdsStay() throws Exception {
        PreferenceFragment fragment = openSettingsFromTheDrawer();
        clickPreference(fragment, "subscribeUserKey");
        Intent next = shadowOf(fragment.getActivity()).getNextStartedActivity();
        SubscribeUsActivity subscribe = Robolectric.buildActivity(SubscribeUsActivity.class, next).setup().get();
        String counts = "";
        // Counts the entries of the country, language and gender spinners; the loop leaves a
        // trailing space, as in the expected "6 5 3 ".
        for (int id : new int[]{R.id.id_subscribe_form_country, R.id.id_subscribe_form_language, R.id.id_subscribe_form_gender})
            counts += ((Spinner) subscribe.findViewById(id)).getCount() + " ";
        assertEquals("6 5 3 ", counts);
        ((EditText) subscribe.findViewById(R.id.id_subscribe_form_name)).setText("Ada Lovelace");
        EditText email = subscribe.findViewById(R.id.id_subscribe_form_email);
        // An address with no "@" must be rejected before anything is sent.
        email.setText("ada.example.com");
        subscribe.findViewById(R.id.id_subscribe_form_dob).performClick();
        TestHost.runFor(100);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so 2 is March and the date is 7 March 1990.
        picker.updateDate(1990, 2, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.runFor(100);

        subscribe.findViewById(R.id.id_subscribe_form_button).performClick();
        // The bad address sets an error on the field, and even after 300 ms the form is still
        // open.
        assertEquals("Please enter a valid email address.", String.valueOf(email.getError()));
        TestHost.runFor(300);
        assertFalse(subscribe.isFinishing());

        email.setText("ada@example.com");
        subscribe.findViewById(R.id.id_subscribe_form_button).performClick();
        TestHost.waitFor("the answer to close the form", subscribe::isFinishing);
        // The backend has no subscription for this address: the answer stores the expired code and
        // the email, and ads stay.
        assertEquals("No active subscription was found for ada@example.com.", ShadowToast.getTextOfLatestToast());
        assertEquals(SubscribeUsTask.USER_TYPE_CODE_WS_EXPIRED_SUBSRIPTION, PreferenceHelper.getSubscriberMessageCode(mApp));
        assertEquals("ada@example.com", PreferenceHelper.getSubscriberEmail(mApp));
        assertFalse(AppApplication.getInstance().isWSUserADFreeUptoCurrentDate());
    }

    @Test
    public void stopCheckEndsAnAdFreeTimeTheBackendNoLongerHas() throws Exception {
        // Stored as SubscribeUsTask stores a paid answer; the backend has no such subscriber.
        PreferenceHelper.setSubscriberEmail(mApp, "gone@example.com");
        // The validity date is far in the future, so only the backend's answer, not the date, can
        // end the ad-free time.
        PreferenceHelper.setSubscriberValidityDate(mApp, "2999-12-31");
        PreferenceHelper.setSubscriberMessageCode(mApp, SubscribeUsTask.USER_TYPE_CODE_WS_SUCCESS);

        PlayerActivityDrawer main = Robolectric.buildActivity(PlayerActivityDrawer.class).setup().get();
        TestHost.runFor(200);
        // The exit item asks for playback to stop; the stop then has to be delivered to the
        // service's session by hand.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_screens_exit));
        // The host's part: the stop the exit asked for reaches MusicService's session.
        MediaSessionCompat session = ReflectionHelpers.getField(mService, "mSession");
        // dispatchStop is called reflectively with a RemoteUserInfo for this package, pid and uid,
        // as a stop from this app would arrive.
        ReflectionHelpers.callInstanceMethod(session.getMediaSession(), "dispatchStop", ClassParameter.from(RemoteUserInfo.class,
                new RemoteUserInfo(mApp.getPackageName(), Process.myPid(), Process.myUid())));
        // Both conditions must hold: ad-free is off and the stored code has become the expired
        // one.
        TestHost.waitFor("the check to end the ad-free time", () -> !AppApplication.getInstance().isWSUserADFreeUptoCurrentDate()
                && PreferenceHelper.getSubscriberMessageCode(mApp) == SubscribeUsTask.USER_TYPE_CODE_WS_EXPIRED_SUBSRIPTION);
    }

    /** Google and People can't be reached: their profile goes where the app keeps it, and getPersonInfo runs on. */
    private static void answerFromAGoogleProfile(UserSignInActivity signIn) throws Exception {
        // These fields are set as the provider callbacks would set them before the profile lookup
        // finishes.
        String[][] account = {{"mSocialId", "g-1001"}, {"mName", "Ada Lovelace"}, {"mEmail", "ada@example.com"},
                {"mLoginType", "GMail"}};
        for (String[] field : account)
            ReflectionHelpers.setField(signIn, field[0], field[1]);
        ReflectionHelpers.setField(signIn, "mPersonInfo", new Person()
                .setGenders(Collections.singletonList(new Gender().setValue("female")))
                .setBirthdays(Collections.singletonList(new Birthday().setDate(new Date().setYear(1990).setMonth(3).setDay(7)))));
        // getPersonInfo is an inner class of UserSignInActivity and takes the activity as its
        // outer instance; calling onPostExecute with null skips the network work and runs the
        // saving step.
        Object personInfo = ReflectionHelpers.callConstructor(Class.forName(UserSignInActivity.class.getName() + "$getPersonInfo"),
                ClassParameter.from(UserSignInActivity.class, signIn));
        ReflectionHelpers.callInstanceMethod(personInfo, "onPostExecute", ClassParameter.from(Void.class, null));
    }

    private static String started(Activity activity) {
        // Throws a NullPointerException if the activity started nothing since the last call.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** What the backend stand-in kept of a signed-in user, by "login type:social id". */
    private static JSONObject backendUser(String key) throws Exception {
        // BackendServer.start() returns the server, and its mUsers map is read reflectively; a key
        // it doesn't hold gives null.
        Map<String, JSONObject> users = ReflectionHelpers.getField(BackendServer.start(), "mUsers");
        return users.get(key);
    }

    /** Stores a signed-in user in the preferences as UserSignInActivity.saveUserToDatabase does. */
    private void storeSignedInUser(String userId, String loginType) throws Exception {
        PreferenceHelper.setUserData(mApp, new JSONObject().put("user_id", userId).put("user_social_id", "s-" + userId)
                .put("user_image", "").put("user_name", "Test User").put("user_email", userId + "@example.com").put("user_dob", "")
                .put("user_gender", "").put("user_acsess_token", "token").put("user_login_type", loginType).toString());
        PreferenceHelper.setUserId(mApp, userId);
    }

    /** The main screen, then Settings from its drawer, as the drawer starts it. */
    private static PreferenceFragment openSettingsFromTheDrawer() throws Exception {
        PlayerActivityDrawer main = Robolectric.buildActivity(PlayerActivityDrawer.class).setup().get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_screens_settings));
        // SettingsActivity is built from the exact intent the drawer started; the 100 ms run lets
        // the fragment attach, and the first fragment is taken as the preference list.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestHost.runFor(100);
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    /** Taps the row of the preference with that key in the settings list. */
    private static void clickPreference(PreferenceFragment fragment, String key) {
        // The adapter also counts rows that aren't preferences, such as categories; those are
        // skipped, and the matching row is clicked with the adapter's own item id.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // Fails if the key has no row, for example when the preference has been removed from the
        // screen.
        throw new AssertionError("no preference " + key);
    }
}
