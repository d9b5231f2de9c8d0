/*
 * Runs a social sign-in screen where the user logs in with Facebook or Google. The profile is
 * collected into shared string fields and sent to the backend through UserSignInTask; on success
 * the user is stored locally and in Firebase, and the activity finishes with RESULT_OK. Facebook
 * clicks are forwarded to the SDK LoginButton, whose callback sends a Graph "me" request. Google
 * clicks start the sign-in intent, whose result comes back through onActivityResult and then
 * passes through the getPersonInfo AsyncTask to fetch gender and birthday. Both paths end in
 * userSignInTask, whose reply handler chooses between saveUserToDatabase and logout, and onCreate
 * must register both providers before any click.
 */
package com.welnera.radioworld.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.people.v1.PeopleService;
import com.google.api.services.people.v1.model.Date;
import com.google.api.services.people.v1.model.Person;
import com.google.firebase.database.FirebaseDatabase;
import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.asynctask.UserSignInTask;
import com.welnera.radioworld.interfaces.OnMediaUpdate;
import com.welnera.radioworld.models.messages.User;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.NetworkAPIHandler;
import com.welnera.radioworld.utils.PreferenceHelper;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own buttons and receives player updates through OnMediaUpdate, so a stopped
 * player can close the screen.
 */
public class UserSignInActivity extends MediaBaseActivity implements View.OnClickListener, OnMediaUpdate {


    private ImageButton mCancelButton;
    /**
     * Full-screen loader for the Google flow; it is hidden on cancel, on any RESULT_CANCELED
     * activity result and when the person lookup ends.
     */
    private RelativeLayout mLoaderLyt;

    //------------------------------------------ Facebook Integration ----------------------------------------------------

    private LoginButton mLoginButton;
    /**
     * Stored so onActivityResult can hand the Facebook SDK the result of its login activity, which
     * reaches the callback registered on the login button.
     */
    private CallbackManager mCallbackManager;
    /**
     * Custom layout acting as the visible Facebook button; its click is forwarded to the SDK
     * button.
     */
    private RelativeLayout mFacebookLogin_btn;
    /**
     * Read permissions requested at login; USER_BIRTHDAY is what allows the Graph reply to carry a
     * birthday.
     */
    private static final String EMAIL = "email";
    private static final String PUBLIC_PROFILE = "public_profile";
    private static final String USER_BIRTHDAY = "user_birthday";
    private static final String FACEBOOK_REQUESTED_FIELDS = "fields";
    /**
     * Keys read from the Graph JSON reply, also used to build the requested fields list.
     */
    private static final String USER_FACEBOOK_ID = "id";
    private static final String USER_FACEBOOK_NAME = "name";
    private static final String USER_FACEBOOK_EMAIL = "email";
    private static final String USER_FACEBOOK_BIRTHDAY = "birthday";
    private static final String USER_FACEBOOK_GENDER = "gender";
    private static final String USER_FACEBOOK_PROFILE_LINK = "link";
    /**
     * The profile image URL is built from these two constants placed around the Facebook id; the
     * end part asks for a very large width.
     */
    private static final String FACEBOOK_IMAGE_START_URL = "https://graph.facebook.com/";
    private static final String FACEBOOK_IMAGE_END_URL = "/picture?width=9999";

    //-------------------------------------------------------------------------------------------------------------------

    //------------------------------------------ Google Integration -----------------------------------------------------

    private RelativeLayout mGoogleLogin_btn;
    private SignInButton mSignInButton;
    /**
     * Built in registerGoogleCallback and used both for the sign-in intent and for signing out in
     * logout.
     */
    private GoogleSignInClient mGoogleSignInClient;


    //-------------------------------------------------------------------------------------------------------------------

    private int RC_SIGN_IN = 101;
    /**
     * Backend id taken from the sign-in reply; it becomes the Firebase child key and the stored
     * user id.
     */
    private String mUserId = "";
    /**
     * Profile fields shared by both login flows; each starts empty and is overwritten by whichever
     * flow runs, and the Google path only overwrites a field when the provider supplies a value.
     */
    private String mSocialId = "";
    private String mName = "";
    private String mEmail = "";
    private String mImage = "";
    private String mDob = "";
    private String mGender = "";
    private String mAccessToken = "";
    /**
     * Holds "Facebook" or "GMail" once a flow has read the profile.
     */
    private String mLoginType = "";
    /**
     * Progress dialog for the backend call; created in the task's onStart and dismissed on
     * complete, cancel, error and in onDestroy.
     */
    private ProgressDialog stationTaskProg;

    /**
     * Kept so the running call can be cancelled from the dialog's back key and from onDestroy.
     */
    private UserSignInTask mUserSignInTask;

    // Google Integration
    private Person mPersonInfo = null;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        // Logs the signing key hash before anything else; it does not affect the login flows.
        getKeyHash();
        // Both registrations must run first, because they create the callback manager and Google
        // client used by the click handler and onActivityResult.
        registerFacebookCallback();
        registerGoogleCallback();
        mCancelButton = (ImageButton) findViewById(R.id.cancel_btn);
        mLoaderLyt = (RelativeLayout) findViewById(R.id.loader_lyt);
        mCancelButton.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook callback manager is given every result first; the Google request code is
        // then checked separately, so both providers share this method.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
        // Any cancelled result, from either provider, hides the loader shown by the Google click;
        // a successful Google result keeps it up until getPersonInfo finishes.
        if(resultCode == RESULT_CANCELED) {
            mLoaderLyt.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Dismissing keeps a showing dialog from outliving the destroyed activity's window,
            // and the backend call is cancelled if one was started; exceptions are swallowed so
            // teardown always completes.
            if (stationTaskProg != null && stationTaskProg.isShowing()){
                stationTaskProg.dismiss();
            }
            if (mUserSignInTask != null) {
                mUserSignInTask.cancelAsync();
            }
        }catch (Exception e){}
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.facebook_login_btn:
                // Without a connection, any provider session left from an earlier attempt is
                // signed out and a dialog is shown instead of starting login.
                if (NetworkAPIHandler.isNetworkAvailable(this)) {
                    // Forwards the click to the SDK LoginButton, which starts the Facebook login
                    // with the permissions set in registerFacebookCallback.
                    mLoginButton.performClick();
                } else {
                    logout();
                    noInternetDialog();
                }
                break;
            case R.id.google_login_btn:
                if (NetworkAPIHandler.isNetworkAvailable(this)) {
                    // The loader goes up before the Google intent is launched and stays until a
                    // cancelled result or the end of getPersonInfo.
                    mLoaderLyt.setVisibility(View.VISIBLE);
                    signIn();
                } else {
                    logout();
                    noInternetDialog();
                }
                break;
            case R.id.cancel_btn:
                mLoaderLyt.setVisibility(View.GONE);
                // Tells the caller that no sign-in happened.
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                break;
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reports cancellation to the caller the same way the cancel button does.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onPlaybackStateUpdate(PlaybackStateCompat state) {
        // Updates are ignored while finishing, when the state is null or when it is STATE_NONE, so
        // only real transitions are logged.
        if (isFinishing()) {
            return;
        }
        if (state == null) {
            return;
        }
        if (state.getState() == PlaybackStateCompat.STATE_NONE)
            return;
        Logger.show("FP: " + state.toString());
        switch (state.getState()) {
            case PlaybackStateCompat.STATE_BUFFERING:
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                break;
            case PlaybackStateCompat.STATE_STOPPED:
                try {
                    // A stopped player closes this activity and the activities below it with the
                    // same affinity; every other state is only logged.
                    ActivityCompat.finishAffinity(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case PlaybackStateCompat.STATE_NONE:
                break;
            case PlaybackStateCompat.STATE_CONNECTING:
                break;
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
                break;
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
                break;
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
                break;
            case PlaybackStateCompat.STATE_REWINDING:
                break;
            case PlaybackStateCompat.STATE_ERROR:
                break;
        }
    }

    @Override
    public void onMetadataUpdate(MediaMetadataCompat metadata) {

    }

    //-----------------------------------------Facebook Integration-------------------------------------------------------------------------------
    private void registerFacebookCallback() {
        // The permissions list is email, public_profile and user_birthday, in that order.
        List<String> permissionNeeds = Arrays.asList(EMAIL, PUBLIC_PROFILE, USER_BIRTHDAY);
        // Created here and kept in a field so onActivityResult can pass it the login activity's
        // result.
        mCallbackManager = CallbackManager.Factory.create();
        mFacebookLogin_btn = (RelativeLayout) findViewById(R.id.facebook_login_btn);
        mFacebookLogin_btn.setOnClickListener(this);
        mLoginButton = (LoginButton) findViewById(R.id.login_button);
        mLoginButton.setReadPermissions(permissionNeeds);
        mLoginButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                // After a successful login, a Graph "me" request made with the new token fetches
                // the profile; the sign-in task starts only from its completion callback, so the
                // fields are filled first.
                final GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                // A null reply object starts no sign-in and shows no dialog.
                                if (object != null) {
                                    try {
                                        // Id and name are read strictly, so if either is missing a
                                        // JSONException skips the remaining assignments, and the
                                        // task below still runs with whatever fields were already
                                        // set.
                                        mSocialId = object.getString(USER_FACEBOOK_ID);
                                        mName = object.getString(USER_FACEBOOK_NAME);
                                        // An absent email is stored as an empty string, so the
                                        // birthday, gender, token and mLoginType fields below are
                                        // still read before the sign-in task runs.
                                        mEmail = object.optString(USER_FACEBOOK_EMAIL, "");
                                        // Example: Facebook id 123 gives the start constant, then
                                        // 123, then the end constant.
                                        mImage = FACEBOOK_IMAGE_START_URL + mSocialId + FACEBOOK_IMAGE_END_URL;
                                        if (object.has(USER_FACEBOOK_BIRTHDAY)) {
                                            mDob = object.getString(USER_FACEBOOK_BIRTHDAY);
                                        } else {
                                            mDob = "";
                                        }
                                        if(object.has(USER_FACEBOOK_GENDER))
                                            mGender = object.getString(USER_FACEBOOK_GENDER);
                                        else
                                            mGender = "";
                                        // The token comes from the SDK's current access token
                                        // rather than from loginResult.
                                        mAccessToken = AccessToken.getCurrentAccessToken().getToken();
                                        mLoginType = "Facebook";
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Network is checked again because the Graph reply arrives
                                    // asynchronously, after the click-time check.
                                    if (NetworkAPIHandler.isNetworkAvailable(UserSignInActivity.this)) {
                                        userSignInTask();
                                    } else {
                                        noInternetDialog();
                                    }
                                }
                            }
                        });

                Bundle parameters = new Bundle();
                // Requested fields as one comma-separated string: id, email, name, link, birthday,
                // gender; link is requested but not read back.
                parameters.putString(FACEBOOK_REQUESTED_FIELDS, "id, " + USER_FACEBOOK_EMAIL + ", " + USER_FACEBOOK_NAME + ", " + USER_FACEBOOK_PROFILE_LINK + ", " + USER_FACEBOOK_BIRTHDAY + ", " + USER_FACEBOOK_GENDER);
                request.setParameters(parameters);
                request.executeAsync();

            }

            // Cancel and error do nothing here; the RESULT_CANCELED check in onActivityResult is
            // what hides the loader.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
            }
        });
    }

    //-------------------------------------------------------------------------------------------------------------------

    //-----------------------------------------Google Integration-------------------------------------------------------------------------------

    private void registerGoogleCallback() {
        // Asks for a server auth code and an ID token for the same client id resource, plus
        // profile and email; the code is exchanged later in getPersonInfo and the ID token becomes
        // mAccessToken.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(getString(R.string.google_debug_client_id))
                .requestIdToken(getString(R.string.google_debug_client_id))
                .requestProfile()
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        mGoogleLogin_btn = (RelativeLayout) findViewById(R.id.google_login_btn);
        mGoogleLogin_btn.setOnClickListener(this);
        mSignInButton = (SignInButton) findViewById(R.id.sign_in_btn);
    }

    private void signIn() {
        // The result returns through onActivityResult under RC_SIGN_IN, which is 101.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when Google sign-in fails; the empty catch then ends
            // the flow with no backend call.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // Each profile value is copied only when present, so a missing one keeps whatever the
            // field already held.
            if (account.getId() != null) {
                mSocialId = account.getId();
            }
            if (account.getDisplayName() != null) {
                mName = account.getDisplayName();
            }
            if (account.getEmail() != null) {
                mEmail = account.getEmail();
            }
            if (account.getPhotoUrl() != null) {
                mImage = account.getPhotoUrl().toString();
            }
            if (account.getIdToken() != null) {
                mAccessToken = account.getIdToken();
            }
            // Set before the person lookup so that logout signs out of Google if the backend later
            // rejects the login.
            mLoginType = "GMail";

            String code = account.getServerAuthCode();
            // The server auth code goes to the background task, which adds gender and birthday and
            // then starts the backend sign-in.
            new UserSignInActivity.getPersonInfo().execute(code);

        } catch (ApiException e) {
        }
    }

    //------------------------------------------------------------------------------------------

    private void userSignInTask() {
        // Sends the collected fields to the backend in this order; the callback turns the reply
        // into either a stored session or a provider logout.
        mUserSignInTask = new UserSignInTask(mSocialId, mName, mEmail, mImage, mGender, mDob, mAccessToken, mLoginType, new UserSignInTask.CallBack() {
            @Override
            public void onStart() {
                // The dialog is built only while the activity is alive, which is why every later
                // dismiss checks for null.
                if (!isFinishing()) {
                    stationTaskProg = new ProgressDialog(UserSignInActivity.this);
                    stationTaskProg.setMessage(getString(R.string.please_wait));
                    stationTaskProg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                            try {
                                // The back key cancels the backend call; returning false still
                                // lets the dialog handle the key itself.
                                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                    if (mUserSignInTask != null)
                                        mUserSignInTask.cancelAsync();
                                }
                            } catch (Exception e) {
                            }
                            return false;
                        }
                    });
                    // Outside touches no longer cancel the wait, so the back key is the only way
                    // to interrupt it.
                    stationTaskProg.setCanceledOnTouchOutside(false);
                    stationTaskProg.show();
                }
            }

            @Override
            public void onComplete(String response) {
                try {
                    if (stationTaskProg != null && stationTaskProg.isShowing()) {
                        stationTaskProg.dismiss();
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // The envelope must carry http_response_code 200, and then data.ErrorCode
                        // picks the branch.
                        final int code = jsonObject.getInt("http_response_code");     //get Response Code of API
                        if (code == 200) {
                            if (jsonObject.has("data")) {
                                jsonObject = jsonObject.getJSONObject("data");
                                int status = jsonObject.getInt("ErrorCode");
                                // ErrorCodes 0, -1 and -2 all count as success when a Data object
                                // is present, while any other code, a missing data or a non-200
                                // status logs out; a success code without Data leaves the screen
                                // open with no logout. Example:
                                // {"http_response_code":200,"data":{"ErrorCode":-1,"Data":{"user_id":"42"}}}
                                // sets mUserId to "42" and saves, whereas ErrorCode 3 calls
                                // logout.
                                if (status == 0) {
                                    if (jsonObject.has("Data")) {
                                        jsonObject = jsonObject.getJSONObject("Data");
                                        mUserId = jsonObject.getString("user_id");
                                        saveUserToDatabase();
                                    }
                                } else if (status == -1) {
                                    if (jsonObject.has("Data")) {
                                        jsonObject = jsonObject.getJSONObject("Data");
                                        mUserId = jsonObject.getString("user_id");
                                        saveUserToDatabase();
                                    }
                                } else if (status == -2) {
                                    if (jsonObject.has("Data") && jsonObject.getJSONObject("Data") != null) {
                                        jsonObject = jsonObject.getJSONObject("Data");
                                        mUserId = jsonObject.getString("user_id");
                                        saveUserToDatabase();
                                    }
                                } else
                                    logout();
                            } else
                                logout();
                        } else {
                            logout();
                        }
                    } catch (JSONException e) {
                        // A malformed reply, or a missing key read with getInt or getString, also
                        // ends in logout.
                        logout();
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    // Any other exception, including one from dismissing the dialog, also ends in
                    // logout.
                    logout();
                }
            }

            @Override
            public void onCancel() {
                try {
                    // Cancel and error only close the dialog; the provider session stays signed in
                    // and the screen stays open.
                    if (stationTaskProg != null && stationTaskProg.isShowing()) {
                        stationTaskProg.dismiss();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onError() {
                try {
                    if (stationTaskProg != null && stationTaskProg.isShowing()) {
                        stationTaskProg.dismiss();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private void saveUserToDatabase() {
        try {
            // The whole profile plus the backend id is stored as one JSON string, and the id is
            // also stored on its own; the key names here, including user_acsess_token, must match
            // whatever reads this data back.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", mUserId);
            jsonObject.put("user_social_id", mSocialId);
            jsonObject.put("user_image", mImage);
            jsonObject.put("user_name", mName);
            jsonObject.put("user_email", mEmail);
            jsonObject.put("user_dob", mDob);
            jsonObject.put("user_gender", mGender);
            jsonObject.put("user_acsess_token", mAccessToken);
            jsonObject.put("user_login_type", mLoginType);
            PreferenceHelper.setUserData(AppApplication.getInstance().getApplicationContext(), jsonObject.toString());
            PreferenceHelper.setUserId(AppApplication.getInstance().getApplicationContext(), mUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Firebase receives only the name, image and saved push token under user/<backend id>, and
        // setValue replaces any node already there.
        User user = new User();
        user.name = mName;
        user.avata = mImage;
        user.fcmToken = PreferenceHelper.getUserGCMId(getApplicationContext());
        FirebaseDatabase.getInstance().getReference().child("user/" + mUserId).setValue(user);
        // Flags that the Firebase token entry has been written for this user.
        PreferenceHelper.setFlagForUserTokenUpdateFirebase(getApplicationContext(), true);
        Intent intent = new Intent();
        // RESULT_OK with an empty intent is the success signal to the caller.
        setResult(RESULT_OK, intent);
        finish();
    }

    private void getKeyHash() {
        try {
            // For each signing certificate of the package, the SHA digest is Base64-encoded and
            // logged under the tag KeyHash:, and both lookup failures are ignored.
            PackageInfo info = getPackageManager().getPackageInfo("com.welnera.radioworld", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

    private void noInternetDialog() {
        // Posted to the UI thread so it can be called from any callback, and skipped while
        // finishing so no dialog is attached to a closing window.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UserSignInActivity.this);
                    builder.setMessage(R.string.auto_internet_connectivity_error_message);
                    builder.setPositiveButton(R.string.ok_txt, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
    }

    private void logout() {
        try {
            // The provider is chosen by mLoginType; any value other than "GMail", including the
            // initial empty string, signs out of Facebook.
            if (mLoginType.equals("GMail")) {
                mGoogleSignInClient.signOut();
            } else {
                LoginManager loginManager = LoginManager.getInstance();
                loginManager.logOut();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the Google server auth code for tokens in the background, reads the signed-in person's
     * gender and birthday from the People API, and then, on the UI thread, fills mGender and mDob
     * and starts the backend sign-in.
     */
    private class getPersonInfo extends AsyncTask<String, Void, Void> {
        /**
         * These initializers run when the task is built on the UI thread, reading the client
         * credentials and redirect URL from string resources.
         */
        HttpTransport httpTransport = new NetHttpTransport();
        JacksonFactory jsonFactory = new JacksonFactory();
        String clientId = getString(R.string.google_debug_client_id);
        String clientSecret = getString(R.string.google_secret_key);
        String redirectUrl = getString(R.string.google_redirect_url);

        @Override
        protected Void doInBackground(String... params) {
            try {
                // params[0] is the server auth code from handleSignInResult, combined with the
                // client id, credentials and redirect URL to form the token request.
                GoogleAuthorizationCodeTokenRequest tokenRequest = new GoogleAuthorizationCodeTokenRequest(
                        httpTransport, jsonFactory, clientId, clientSecret, params[0], redirectUrl
                );
                GoogleTokenResponse tokenResponse = tokenRequest.execute();
                GoogleCredential credential = new GoogleCredential.Builder().setTransport(httpTransport)
                        .setJsonFactory(jsonFactory)
                        .setClientSecrets(clientId, clientSecret).build();
                // The credential is loaded with the returned tokens so the PeopleService calls are
                // authorised.
                credential.setFromTokenResponse(tokenResponse);
                PeopleService peopleService = new PeopleService.Builder(httpTransport, jsonFactory, credential)
                        .setApplicationName(getString(R.string.app_name)).build();
                // Only genders and birthdays are requested, and the result lands in a field that
                // onPostExecute reads.
                mPersonInfo = peopleService.people()
                        .get("people/me")
                        .setPersonFields("genders,birthdays")
                        .execute();

            } catch (IOException e) {
                // On IOException mPersonInfo keeps its previous value, and sign-in still goes
                // ahead with the account data alone.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The first gender and the first birthday in the lists are the ones used.
            if (mPersonInfo != null) {
                if (mPersonInfo.getGenders() != null && mPersonInfo.getGenders().size() > 0) {
                    mGender = mPersonInfo.getGenders().get(0).getValue();
                }
                if (mPersonInfo.getBirthdays() != null && mPersonInfo.getBirthdays().get(0).size() > 0) {
                    Date date = mPersonInfo.getBirthdays().get(0).getDate();
                    // A birthday is used only when it has a year; for example, year 1990, month 5,
                    // day 7 gives "1990-5-7", without zero padding.
                    if (date != null && date.getYear() != null)
                        mDob = date.getYear() + "-" + date.getMonth() + "-" + date.getDay();
                }
            }
            // The loader is hidden whether or not the lookup worked, before the network check and
            // the backend call.
            mLoaderLyt.setVisibility(View.GONE);
            if (NetworkAPIHandler.isNetworkAvailable(UserSignInActivity.this)) {
                userSignInTask();
            } else {
                noInternetDialog();
            }
        }
    }
}
