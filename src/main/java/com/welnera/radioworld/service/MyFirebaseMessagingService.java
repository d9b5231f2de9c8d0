/*
 * Receives Firebase Cloud Messaging data messages, reads their "noti_type" field and turns each
 * kind into a system notification whose tap opens a matching screen, and stores and reports the
 * device token whenever Firebase issues a new one. onMessageReceived copies the payload map and
 * hands it to one show method per type. Each show method reads its string fields, drops the
 * message if a required one is empty, builds a PendingIntent and a NotificationCompat builder,
 * makes sure the channel exists through createNotificationChannel, then posts. Optional images
 * arrive either through Glide callbacks that post later from the shared notificationBuilder field,
 * or through the generatePictureStyleNotification AsyncTask, which downloads off the main thread
 * and posts from onPostExecute. The NotificationManagerCompat field is created on first use and
 * reused across messages.
 */
package com.welnera.radioworld.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.ShortCut;
import com.welnera.radioworld.activities.FeaturedStationActivityDrawer;
import com.welnera.radioworld.activities.NotificationCountryStationsActivity;
import com.welnera.radioworld.activities.NotificationGenreStationActivity;
import com.welnera.radioworld.activities.NotificationUserProblemResponseActivity;
import com.welnera.radioworld.activities.PlayerActivityDrawer;
import com.welnera.radioworld.activities.RecentlyAddedActivityDrawer;
import com.welnera.radioworld.activities.RecentlyUpdatedActivityDrawer;
import com.welnera.radioworld.activities.SplashActivity;
import com.welnera.radioworld.activities.UserSupportMessagesActivity;
import com.welnera.radioworld.asynctask.PostAnonymousUserGCMIdTask;
import com.welnera.radioworld.database.DataSource;
import com.welnera.radioworld.models.CountryModel;
import com.welnera.radioworld.models.GenreModel;
import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.models.messages.User;
import com.welnera.radioworld.models.messages.UserDetail;
import com.welnera.radioworld.utils.AnalyticsHelper;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.PreferenceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Log tag used for the sender line printed on every incoming message.
     */
    private static final String TAG = "MyFirebaseMsgService";
    public static final String TYPE_CANCEL_NOTIFICATION = "com.welnera.radioworld.notification.CANCEL_NOTIFICATION";
    /**
     * Notification ids. Posting again with an id that is already shown replaces that notification
     * instead of adding a second one, so each fixed id holds at most one visible notification at a
     * time.
     */
    public static final int ID_NOTIFICATION_MESSAGE = 1310;
    public static final int ID_NOTIFICATION_CONTENT = 1311;
    public static final int ID_NOTIFICATION_COUNTRY_CONTENT = 1312;
    public static final int ID_NOTIFICATION_GENRE_CONTENT = 1313;
    public static final int ID_NOTIFICATION_RESPONSE_TO_QUERY = 1314;
    public static final String TYPE_USER_QUERY_RESPONSE = "com.welnera.radioworld.notification.QUERY_RESPONSE_NOTIFICATION";
    public static final int ID_NOTIFICATION_OPEN_NAVIGATION_DRAWER = 1315;
    public static final int ID_NOTIFICATION_CONTENT_UPDATED = 1317;
    public static final int ID_NOTIFICATION_USER_QUERY_RESPONSE = 1318;
    public static final int ID_NOTIFICATION_USER_CHAT_MESSAGE = 1319;
    /**
     * Builder for the notification being assembled. Each show method replaces it, and the Glide
     * callbacks read it when the image arrives, which is after the show method has already
     * returned.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Created on first use by the show methods and then reused; some paths below reassign it every
     * time they post.
     */
    public NotificationManagerCompat mNotificationManager;
    /**
     * Intent extra keys that carry a station id into ShortCut. Each of the three keys marks a
     * different notification kind: plain station content, station comment, or updated content.
     */
    public static final String KEY_PLAYED_FROM_NOTIFICATION = "notification_play_key";
    public static final String KEY_PLAYED_FROM_NOTIFICATION_STATION_COMMENT = "notification_play_station_comment_key";
    public static final String KEY_PLAYED_FROM_NOTIFICATION_UPDATED_CONTENT = "notification_play_updated_content_key";
    /**
     * Created lazily and kept for the life of the service; showUserQueryResponseNotification opens
     * it for each message and closes it after writing the conversation row.
     */
    private DataSource dataSource;
    /**
     * Station the app reports as current, refreshed on every chat message and compared with the
     * incoming station id.
     */
    private StationModel mCurrentStation;
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // The sender is logged at error level for every message, including ones that are later
        // ignored.
        Log.e(TAG, "From: " + remoteMessage.getFrom());


        // Only data messages are handled. A message with an empty data map, no noti_type key, or
        // an empty noti_type does nothing.
        if (remoteMessage.getData().size() > 0) {
            if(remoteMessage.getData().containsKey("noti_type")){
                String type = remoteMessage.getData().get("noti_type");
                // The payload is copied into a HashMap, so the show methods work on a plain map of
                // their own.
                if(!TextUtils.isEmpty(type)){Map<String, String> data = new HashMap<>(remoteMessage.getData());
                    // Types "1" and "5" are shown whatever the push preference says. Types "2",
                    // "3", "4", "6", "7", "10" and "11" are shown only while PreferenceHelper
                    // reports push notifications enabled. Any other value, such as "8", matches no
                    // case and is dropped.
                    switch (type){
                        case "1":

                            showMessageNotification(data);
                            break;
                        case "2":
                            if(PreferenceHelper.isPushNotificationEnabled(AppApplication.getInstance()))
                            {
                                showContentNotification(data);
                            }
                            break;
                        case "3":
                            if(PreferenceHelper.isPushNotificationEnabled(AppApplication.getInstance()))
                            {
                                showCountryContentNotification(data);
                            }
                            break;
                        case "4":
                            if(PreferenceHelper.isPushNotificationEnabled(AppApplication.getInstance()))
                            {
                                showGenreContentNotification(data);
                            }
                            break;
                        case "5":
                            showUserProblemResponseNotification(data);
                            break;
                        case "6":
                            if(PreferenceHelper.isPushNotificationEnabled(AppApplication.getInstance()))
                            {
                                showNavigationDrawerActNotification(data);
                            }
                            break;
                        case "7":
                            if(PreferenceHelper.isPushNotificationEnabled(AppApplication.getInstance()))
                            {
                                showContentUpdatedNotification(data);
                            }
                            break;
                        case "10":
                            if(PreferenceHelper.isPushNotificationEnabled(AppApplication.getInstance()))
                            {
                                showUserQueryResponseNotification(data);
                            }
                            break;
                        case "11":
                            if(PreferenceHelper.isPushNotificationEnabled(AppApplication.getInstance()))
                            {
                                showUserChatMessageNotification(data);
                            }
                            break;


                    }
                }
            }
        }
    }

    /**
     * Firebase calls this with each newly issued registration token, and the token goes straight
     * to sendRegistrationToServer.
     */
    @Override
    public void onNewToken(String token) {
        sendRegistrationToServer(token);
    }

    /**
     * Stores the token and reports it. Any exception raised in this sequence lands in the empty
     * catch at the end, so a failure here leaves no trace in the log.
     */
    private void sendRegistrationToServer(String registrationId) {
        try {


            // A null or empty token is neither stored nor reported.
            if (TextUtils.isEmpty(registrationId))
                return;
            String uniqueId = registrationId;
            // A non-empty stored id means this token replaces an earlier one. In that case the
            // user's Realtime Database record must also learn it, and analytics receives "UPDATE"
            // instead of "CREATE".
            if (!TextUtils.isEmpty(PreferenceHelper.getUserGCMId(getApplicationContext()))) {

                // The new id is saved before setUserInfo and the post task run, in both branches.
                PreferenceHelper.setUserGCMId(getApplicationContext(), uniqueId);
                setUserInfo(uniqueId);
                AnalyticsHelper.getInstance().sendGCMStatus("UPDATE");

                new PostAnonymousUserGCMIdTask().execute();

            } else {

                // With no earlier id stored, this is the first registration: the id is saved,
                // "CREATE" is reported, and the same post task is started.
                PreferenceHelper.setUserGCMId(getApplicationContext(), uniqueId);
                AnalyticsHelper.getInstance().sendGCMStatus("CREATE");

                new PostAnonymousUserGCMIdTask().execute();

            }

        } catch (Exception ex) {

        }
    }

    /**
     * Writes the new token into the signed-in user's record. The stored user data is a JSON string
     * parsed by UserDetail; when none is stored, nothing is written. A JSONException from
     * malformed stored data is printed, and the preference flag stays unset.
     */
    private void setUserInfo(String uniqueId) {
        String token = PreferenceHelper.getUserData(AppApplication.getInstance().getApplicationContext());
        UserDetail detail = null;
        if (token != null) {
            try {
                // UserDetail parses the stored string; the name, image and id used below all come
                // from it.
                detail = new UserDetail(token);
                DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
                User user = new User();
                user.name = detail.getUserName();
                user.avata = detail.getUserImage();
                user.fcmToken = uniqueId;
                // setValue replaces everything stored under "user/<userId>" with this User object,
                // which holds the name, the avatar and the new token.
                mDatabase.child("user/" + detail.getUserId()).setValue(user);
                // The flag is set only after the write has been issued, which means it records
                // that the token was sent to the Firebase copy.
                PreferenceHelper.setFlagForUserTokenUpdateFirebase(getApplicationContext(), true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Type 2: a station notification. stationId, heading and description are required, and image
     * is optional. Tapping the notification and pressing the Play action both open ShortCut with
     * the station id under KEY_PLAYED_FROM_NOTIFICATION.
     */
    private void showContentNotification(Map<String, String> data) {
        String stationId = "";
        String imageUrl = "";
        String heading = "";
        String description = "";
        // A missing key keeps the empty default, so the empty check below covers both absent and
        // blank fields.
        if (data.containsKey("stationId")) {
            stationId = data.get("stationId");
        }
        if (data.containsKey("heading")) {
            heading = data.get("heading");
        }
        if (data.containsKey("description")) {
            description = data.get("description");
        }
        if (data.containsKey("image")) {
            imageUrl = data.get("image");
        }

        // If any of the three required fields is empty, the method returns before a channel,
        // intent or notification is created.
        if (TextUtils.isEmpty(stationId) || TextUtils.isEmpty(heading) || TextUtils.isEmpty(description))
            return;
        // The channel id is the app's notification_channel string. createNotificationChannel also
        // uses that same string as the channel's visible name.
        String channelId = getString(R.string.notification_channel);
        Intent intent = new Intent(getApplicationContext(), ShortCut.class);
        intent.putExtra(KEY_PLAYED_FROM_NOTIFICATION, stationId);
        // The current time, cut to an int, is the request code. This keeps each PendingIntent
        // distinct from earlier ones for the same activity, because extras alone do not make two
        // PendingIntents differ. FLAG_ONE_SHOT lets it be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis() /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
         // BigTextStyle shows the full description when the notification is expanded. The accent
         // color comes from colorPrimary, setShowWhen(false) hides the timestamp, and the Play
         // action reuses the tap intent.
         notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(R.drawable.ic_app_icon_radio)
                .setContentTitle(heading)
                 .setContentText(description)
                 .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
                 .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                 .setAutoCancel(true)
                 .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                 .addAction(new NotificationCompat.Action.Builder(R.drawable.ic_play_white_36dp,
                                    getString(R.string.menu_station_play), pendingIntent).build())
                 .setSound(defaultSoundUri)
                 .setContentIntent(pendingIntent)
                 .setShowWhen(false);
        // On API 26 and later the channel must exist before notify is called, or the system does
        // not show the notification.
        createNotificationChannel(channelId);
        if (mNotificationManager == null)
            mNotificationManager = NotificationManagerCompat.from(this);

        // With no image URL, the launcher icon becomes the large icon and the notification is
        // posted right away. If decoding fails, the error is printed and the notification still
        // posts without a large icon.
        if (TextUtils.isEmpty(imageUrl)) {
            try{
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            }catch (Exception ex){
                ex.printStackTrace();
            }

            mNotificationManager.notify(ID_NOTIFICATION_CONTENT, notificationBuilder.build());
        } else {
            // With an image URL, Glide loads it as a bitmap in the background. The notification is
            // posted only from one of the callbacks, so nothing appears until the load finishes or
            // fails.
            Glide.with(getApplicationContext())
                    .asBitmap()
                    .load(imageUrl)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                            // A null bitmap posts nothing.
                            if (resource != null) {
                                notificationBuilder.setLargeIcon(resource);
                                mNotificationManager.notify(ID_NOTIFICATION_CONTENT, notificationBuilder.build());
                            }
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            // A failed load falls back to the launcher icon, so the notification
                            // still appears.
                            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
                            mNotificationManager.notify(ID_NOTIFICATION_CONTENT, notificationBuilder.build());
                        }
                    });


        }
    }
    /**
     * Type 3: opens NotificationCountryStationsActivity for one country. heading, description,
     * countryCode and countryName are all required. Unlike the station notification, it has no
     * Play action and no accent color.
     */
    private void showCountryContentNotification(Map<String, String> data) {

        String imageUrl = "";
        String heading = "";
        String description = "";
        String countryIsoCode = "";
        String countryName = "";
        Logger.show("showCountryContentNotification");
        if (data.containsKey("heading")) {
            heading = data.get("heading");
        }
        if (data.containsKey("description")) {
            description = data.get("description");
        }
        if (data.containsKey("image")) {
            imageUrl = data.get("image");
        }
        if(data.containsKey("countryCode"))
        {
            countryIsoCode = data.get("countryCode");
        }
        if(data.containsKey("countryName"))
        {
            countryName = data.get("countryName");
        }

        // All four fields must be non-empty; for example, a message with countryName but no
        // countryCode is dropped.
        if (TextUtils.isEmpty(heading) || TextUtils.isEmpty(description)|| TextUtils.isEmpty(countryIsoCode)|| TextUtils.isEmpty(countryName))
            return;
        CountryModel country = new CountryModel();
        String channelId = getString(R.string.notification_channel);
        // Name and ISO code are trimmed before they go into the CountryModel carried by the
        // intent, so surrounding spaces in the payload do not reach the activity.
        country.setCountryName(countryName.trim());
        country.setCountryIsoCode(countryIsoCode.trim());

        Intent intent = new Intent(getApplicationContext(), NotificationCountryStationsActivity.class);
                intent.putExtra("notification_station_country_name",country);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis() /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
          notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(R.drawable.ic_app_icon_radio)
                .setContentTitle(heading)
                .setContentText(description)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
                 .setAutoCancel(true)
                 .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                 .setSound(defaultSoundUri)
                 .setContentIntent(pendingIntent)
                 .setShowWhen(false);
        createNotificationChannel(channelId);
        if (mNotificationManager == null)
            mNotificationManager = NotificationManagerCompat.from(this);
        // The image handling matches showContentNotification, with every post under
        // ID_NOTIFICATION_COUNTRY_CONTENT.
        if (TextUtils.isEmpty(imageUrl)) {
            try{
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            }catch (Exception ex){
                ex.printStackTrace();
            }
            mNotificationManager.notify(ID_NOTIFICATION_COUNTRY_CONTENT, notificationBuilder.build());
        }
        else{
            Glide.with(getApplicationContext())
                    .asBitmap()
                    .load(imageUrl)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                            if (resource != null) {
                                notificationBuilder.setLargeIcon(resource);
                                mNotificationManager.notify(ID_NOTIFICATION_COUNTRY_CONTENT, notificationBuilder.build());
                            }
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
                            mNotificationManager.notify(ID_NOTIFICATION_COUNTRY_CONTENT, notificationBuilder.build());
                        }
                    });

            }
    }
    /**
     * Type 4: the same flow as the country notification, except that genreCode and genreName fill
     * a GenreModel for NotificationGenreStationActivity. The code becomes the genre id and the
     * name becomes its title. It posts under ID_NOTIFICATION_GENRE_CONTENT and uses the
     * colorPrimary accent.
     */
    private void showGenreContentNotification(Map<String, String> data) {

        String imageUrl = "";
        String heading = "";
        String description = "";
        String genreCode = "";
        String genreName = "";
        Logger.show("showCountryContentNotification");
        if (data.containsKey("heading")) {
            heading = data.get("heading");
        }
        if (data.containsKey("description")) {
            description = data.get("description");
        }
        if (data.containsKey("image")) {
            imageUrl = data.get("image");
        }
        if(data.containsKey("genreCode"))
        {
            genreCode = data.get("genreCode");
        }
        if(data.containsKey("genreName"))
        {
            genreName = data.get("genreName");
        }

        // All four fields must be non-empty; for example, a message with genreName but no
        // genreCode is dropped.
        if (TextUtils.isEmpty(heading) || TextUtils.isEmpty(description)|| TextUtils.isEmpty(genreCode)|| TextUtils.isEmpty(genreName))
            return;
        GenreModel genre = new GenreModel();
        String channelId = getString(R.string.notification_channel);
        genre.setGenreTitle(genreName.trim());
        // The trimmed code is stored as the genre id, and the trimmed name, set above, as its
        // title.
        genre.setGenreId(genreCode.trim());

        Intent intent = new Intent(getApplicationContext(), NotificationGenreStationActivity.class);
        intent.putExtra("notify_genre_station_country_name",genre);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis() /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
          notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(R.drawable.ic_app_icon_radio)
                .setContentTitle(heading)
                .setContentText(description)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
                 .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                 .setAutoCancel(true)
                 .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                 .setSound(defaultSoundUri)
                 .setContentIntent(pendingIntent)
                 .setShowWhen(false);
        createNotificationChannel(channelId);
        if (mNotificationManager == null)
            mNotificationManager = NotificationManagerCompat.from(this);
        if (TextUtils.isEmpty(imageUrl)) {
            try{
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            }catch (Exception ex){
                ex.printStackTrace();
            }
            mNotificationManager.notify(ID_NOTIFICATION_GENRE_CONTENT, notificationBuilder.build());
        }     else{
            Glide.with(getApplicationContext())
                    .asBitmap()
                    .load(imageUrl)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                            if (resource != null) {
                                notificationBuilder.setLargeIcon(resource);
                                mNotificationManager.notify(ID_NOTIFICATION_GENRE_CONTENT, notificationBuilder.build());
                            }
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
                            mNotificationManager.notify(ID_NOTIFICATION_GENRE_CONTENT, notificationBuilder.build());
                        }
                    });

            }
    }
    /**
     * Type 1: a general message that opens SplashActivity. Only heading and description are
     * required, and image is optional.
     */
    private void showMessageNotification(Map<String, String> data) {
        String imageUrl = "";
        String heading = "";
        String description = "";
        if (data.containsKey("heading")) {
            heading = data.get("heading");
        }
        if (data.containsKey("description")) {
            description = data.get("description");
        }
        if (data.containsKey("image")) {
            imageUrl = data.get("image");
        }

        if (TextUtils.isEmpty(heading) || TextUtils.isEmpty(description))
            return;
        String channelId = getString(R.string.notification_channel);
        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
        // The boolean extra lets SplashActivity tell this launch apart from a normal start.
        intent.putExtra("isLaunchedFromNotification", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis() /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
         notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(R.drawable.ic_app_icon_radio)
                .setContentTitle(heading)
                .setContentText(description)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
                 .setAutoCancel(true)
                .setSound(defaultSoundUri)
                 .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                 .setContentIntent(pendingIntent)
                 .setShowWhen(false);
        createNotificationChannel(channelId);
        if (mNotificationManager == null)
            mNotificationManager = NotificationManagerCompat.from(this);
        if (TextUtils.isEmpty(imageUrl)) {
            try{
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            }catch (Exception ex){
                ex.printStackTrace();
            }
            mNotificationManager.notify(ID_NOTIFICATION_CONTENT, notificationBuilder.build());
        }
        else{
            Glide.with(getApplicationContext())
                    .asBitmap()
                    .load(imageUrl)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                            if (resource != null) {
                                notificationBuilder.setLargeIcon(resource);
                                mNotificationManager.notify(ID_NOTIFICATION_MESSAGE, notificationBuilder.build());
                            }
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
                            mNotificationManager.notify(ID_NOTIFICATION_MESSAGE, notificationBuilder.build());
                        }
                    });

            }
    }

    /**
     * Type 7: the same layout as the station notification, including the Play action. The station
     * id travels under KEY_PLAYED_FROM_NOTIFICATION_UPDATED_CONTENT. Posting under
     * ID_NOTIFICATION_CONTENT_UPDATED means it never replaces a type 2 notification.
     */
    private void showContentUpdatedNotification(Map<String, String> data) {
        String stationId = "";
        String imageUrl = "";
        String heading = "";
        String description = "";
        if (data.containsKey("stationId")) {
            stationId = data.get("stationId");
        }
        if (data.containsKey("heading")) {
            heading = data.get("heading");
        }
        if (data.containsKey("description")) {
            description = data.get("description");
        }
        if (data.containsKey("image")) {
            imageUrl = data.get("image");
        }

        // stationId is required here as well, since the tap and the Play action both need it.
        if (TextUtils.isEmpty(stationId) || TextUtils.isEmpty(heading) || TextUtils.isEmpty(description))
            return;
        String channelId = getString(R.string.notification_channel);
        Intent intent = new Intent(getApplicationContext(), ShortCut.class);
        intent.putExtra(KEY_PLAYED_FROM_NOTIFICATION_UPDATED_CONTENT, stationId);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis() /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
         notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(R.drawable.ic_app_icon_radio)
                .setContentTitle(heading)
                .setContentText(description)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                 .setAutoCancel(true)
                 .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                 .addAction(new NotificationCompat.Action.Builder(R.drawable.ic_play_white_36dp,
                                        getString(R.string.menu_station_play), pendingIntent).build())
                 .setSound(defaultSoundUri)
                 .setContentIntent(pendingIntent)
                 .setShowWhen(false);
        createNotificationChannel(channelId);
        if (mNotificationManager == null)
            mNotificationManager = NotificationManagerCompat.from(this);

        if (TextUtils.isEmpty(imageUrl)) {
            try{
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            }catch (Exception ex){
                ex.printStackTrace();
            }

            mNotificationManager.notify(ID_NOTIFICATION_CONTENT_UPDATED, notificationBuilder.build());
        } else {
            Glide.with(getApplicationContext())
                    .asBitmap()
                    .load(imageUrl)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                            if (resource != null) {
                                notificationBuilder.setLargeIcon(resource);
                                mNotificationManager.notify(ID_NOTIFICATION_CONTENT_UPDATED, notificationBuilder.build());
                            }
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
                            mNotificationManager.notify(ID_NOTIFICATION_CONTENT_UPDATED, notificationBuilder.build());
                        }
                    });
        }
    }


    /**
     * Type 6: opens one of three list screens, chosen by activity_type. The whole body runs inside
     * a try whose catch ignores every exception, so an exception anywhere here ends the method
     * with no notification and no log line.
     */
    private void showNavigationDrawerActNotification(Map<String, String> data) {
        try{
        String imageUrl = "";
        String heading = "";
        String description = "";
        String activityType = "";
        // Logs the whole payload map through Logger.
        Logger.show(data.toString());
        if (data.containsKey("heading")) {
            heading = data.get("heading");
        }
        if (data.containsKey("description")) {
            description = data.get("description");
        }
        if (data.containsKey("image")) {
            imageUrl = data.get("image");
        }
        if(data.containsKey("activity_type")){
            activityType = data.get("activity_type");

        }

        // heading, description and activity_type must all be non-empty.
        if (TextUtils.isEmpty(heading) || TextUtils.isEmpty(description)||TextUtils.isEmpty(activityType))
            return;
        String channelId = getString(R.string.notification_channel);
        Intent intent = null;
        // activity_type "1" opens the featured stations screen, "2" recently added and "3"
        // recently updated. Any other value, for example "4", leaves intent null and the method
        // returns below.
        switch (activityType){
            case "1":
                // featureStation
                intent = new Intent(getApplicationContext(), FeaturedStationActivityDrawer.class);
                break;
            case "2":
                // Recently Added
                intent = new Intent(getApplicationContext(), RecentlyAddedActivityDrawer.class);
                break;
            case "3":
                // recently Updated
                intent = new Intent(getApplicationContext(), RecentlyUpdatedActivityDrawer.class);
                break;
        }
        if(intent==null)
            return;
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis() /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
          notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(R.drawable.ic_app_icon_radio)
                .setContentTitle(heading)
                .setContentText(description)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
                 .setAutoCancel(true)
                 .setSound(defaultSoundUri)
                 .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                 .setContentIntent(pendingIntent)
                 .setShowWhen(false);
        createNotificationChannel(channelId);
        if (mNotificationManager == null)
            mNotificationManager = NotificationManagerCompat.from(this);
        if (TextUtils.isEmpty(imageUrl)) {
            try{
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            }catch (Exception ex){
                ex.printStackTrace();
            }
            mNotificationManager.notify(ID_NOTIFICATION_CONTENT, notificationBuilder.build());
        }
        else{
            Glide.with(getApplicationContext())
                    .asBitmap()
                    .load(imageUrl)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                            if (resource != null) {
                                notificationBuilder.setLargeIcon(resource);
                                mNotificationManager.notify(ID_NOTIFICATION_MESSAGE, notificationBuilder.build());
                            }
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
                            mNotificationManager.notify(ID_NOTIFICATION_MESSAGE, notificationBuilder.build());
                        }
                    });

            }
        }catch (Exception ex){}
    }

    /**
     * Type 5: a reply to a problem the user reported. subject, response, st_id_problem and heading
     * are required. The activity receives subject, problem id and response as extras, while the
     * notification itself shows heading and response. No image is downloaded; the launcher icon is
     * the only large icon used.
     */
    private void showUserProblemResponseNotification(Map<String, String> data) {

        String subject = "";
        String response = "";
        String problemId = "";
        String heading = "";
        if (data.containsKey("subject")) {
            subject = data.get("subject");
        }
        if (data.containsKey("response")) {
            response = data.get("response");
        }

        if (data.containsKey("st_id_problem")) {
            problemId = data.get("st_id_problem");
        }
        if (data.containsKey("heading")) {
            heading = data.get("heading");
        }


        if (TextUtils.isEmpty(subject) || TextUtils.isEmpty(response)||TextUtils.isEmpty(problemId)||TextUtils.isEmpty(heading))
            return;
        String channelId = getString(R.string.notification_channel);

        // Each of the three values is passed under its own literal extra key.
        Intent intent = new Intent(getApplicationContext(), NotificationUserProblemResponseActivity.class);
        intent.putExtra("user_prob_title",subject);
        intent.putExtra("user_prob_problem_id_title",problemId);
        intent.putExtra("user_prob_description_title",response);

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis() /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
         notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(R.drawable.ic_app_icon_radio)
                .setContentTitle(heading)
                .setContentText(response)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(response))
                 .setAutoCancel(true)
                 .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                 .setSound(defaultSoundUri)
                 .setContentIntent(pendingIntent)
                 .setShowWhen(false);
        createNotificationChannel(channelId);
        if (mNotificationManager == null)
            mNotificationManager = NotificationManagerCompat.from(this);
            try{
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            }catch (Exception ex){
                ex.printStackTrace();
            }
            mNotificationManager.notify(ID_NOTIFICATION_MESSAGE, notificationBuilder.build());

    }

    /**
     * Type 10: a support reply in a conversation. com_id, header, message and problem_type are
     * required. The conversation is marked in the local table, a broadcast goes out to any
     * registered receiver, and the notification opens UserSupportMessagesActivity for that
     * conversation.
     */
    private void showUserQueryResponseNotification(Map<String, String> data) {


        // Created once per service instance, then opened again for each message.
        if (dataSource == null)
            dataSource = new DataSource(getApplicationContext());
        dataSource.open();

        String comId = "";
        String header = "";
        String message = "";
        String logo = "";
        String stationId = "";
        String stationName = "";
        String status = "";
        String problem_type = "";
        if (data.containsKey("com_id")) {
            comId = data.get("com_id");
        }
        if (data.containsKey("header")) {
            header = data.get("header");
        }

        if (data.containsKey("message")) {
            message = data.get("message");
        }
        if (data.containsKey("logo")) {
            logo = data.get("logo");
        }
        if (data.containsKey("st_id")) {
            stationId = data.get("st_id");
        }
        if (data.containsKey("st_name")) {
            stationName = data.get("st_name");
        }
        if (data.containsKey("status")) {
            status = data.get("status");
        }
        if (data.containsKey("problem_type")) {
            problem_type = data.get("problem_type");
        }


        // status and st_id may be empty; they are passed along as extras as they are.
        if (TextUtils.isEmpty(comId)|| TextUtils.isEmpty(header)|| TextUtils.isEmpty(message)|| TextUtils.isEmpty(problem_type)) {
            return;
        }else{
            // Records the conversation id with value 1 in the notify conversation table, then
            // closes the connection.
            dataSource.addToNotifyConversationTable(comId,1);
            dataSource.close();
            String channelId = getString(R.string.notification_channel);
            // Nothing is broadcast or shown unless a user id is stored, although the table write
            // above still happens.
            if(PreferenceHelper.getUserId(AppApplication.getInstance())!=null){

                // This broadcast carries the conversation id and a seen flag to any receiver
                // registered for this action string.
                Intent  intent = new Intent("com.welnera.radioworld.notification.UPDATE");
                intent.putExtra(UserSupportMessagesActivity.KEY_COMMUNICATION_ID, comId);
                intent.putExtra(UserSupportMessagesActivity.KEY_IS_MESSAGE_SEEN,true);
                sendBroadcast(intent);


                // Current time cut to an int, used as the request code so this PendingIntent stays
                // distinct from earlier ones.
                int appFlags = (int) System.currentTimeMillis();

                Intent  i = new Intent(getApplicationContext(), UserSupportMessagesActivity.class);
                i.putExtra(UserSupportMessagesActivity.KEY_COMMUNICATION_ID, comId);
                i.putExtra(UserSupportMessagesActivity.KEY_COMMUNICATION_TITLE, problem_type);
                i.putExtra(UserSupportMessagesActivity.KEY_COMMUNICATION_STATUS, status);
                i.putExtra(UserSupportMessagesActivity.KEY_IS_MESSAGE_SEEN,true);
                i.putExtra(TYPE_USER_QUERY_RESPONSE, stationId);

                // With CLEAR_TOP, an UserSupportMessagesActivity already in the task comes to the
                // front and the activities above it are finished, instead of a second copy being
                // stacked. NEW_TASK is needed because the start comes from outside an activity.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), appFlags /* Request code */, i, PendingIntent.FLAG_ONE_SHOT);
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                 notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setSmallIcon(R.drawable.ic_app_icon_radio)
                        .setContentTitle(header)
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                         .setAutoCancel(true)
                         .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                         .setSound(defaultSoundUri)
                         .setContentIntent(pendingIntent)
                         .setShowWhen(false);
                createNotificationChannel(channelId);
                if (mNotificationManager == null)
                    mNotificationManager = NotificationManagerCompat.from(this);
                try{
                    notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                // The conversation id is also the notification id, so com_id must be a decimal
                // int. A later reply in conversation "42" replaces the notification already shown
                // for "42", while other conversations keep their own.
                mNotificationManager.notify(Integer.parseInt(comId), notificationBuilder.build());
            }
        }

    }
    /**
     * Type 11: a chat comment on a station. title, body, station_id and station_name are required,
     * and user_image is optional. With an image, the AsyncTask downloads it and posts; without
     * one, the notification is built here.
     */
    private void showUserChatMessageNotification(Map<String, String> data) {

        String title = "";
        String message = "";
        String imageURL = "";
        String stationId = "";
        String stationName = "";

        if (data.containsKey("title")) {
            title = data.get("title");
        }
        if (data.containsKey("body")) {
            message = data.get("body");
        }

        if (data.containsKey("station_id")) {
            stationId = data.get("station_id");
        }
        if (data.containsKey("station_name")) {
            stationName = data.get("station_name");
        }

        if (data.containsKey("user_image")) {
            imageURL = data.get("user_image");
        }
        // Bold title, a blank line, then the message, all rendered through Html.fromHtml. For
        // title "Hello" and body "Hi" the result is <b>Hello</b><br><br>Hi.
        String msgData = "<b>"+title+"</b><br><br>"+message;

        mCurrentStation = AppApplication.getInstance().getCurrentModel();
        if (TextUtils.isEmpty(stationId)|| TextUtils.isEmpty(title)|| TextUtils.isEmpty(message)|| TextUtils.isEmpty(stationName)) {
            return;
        }else{
            // imageURL starts as an empty string and changes only to the payload value, so this
            // tests for a non-empty URL.
            if(imageURL!=null&&imageURL.length()!=0){

                generatePictureStyleNotification showMessage =
                        new generatePictureStyleNotification(title, message, stationId,stationName,imageURL);
                showMessage.execute();
            }else {
                // Shown only while a user id is stored.
                if (PreferenceHelper.getUserId(AppApplication.getInstance()) != null) {
                    try {
                        // getLocalClassName gives the class name relative to the app package.
                        // ShortCut sits at the package root, so its local name is plain
                        // "ShortCut".
                        String currentActivity = AppApplication.getInstance().getActiveActivity().getLocalClassName();
                        // The notification is skipped when ShortCut is in front and already shows
                        // this station: station id "12" arriving while the current model is
                        // station "12" posts nothing. A null active activity or null current
                        // station throws here and lands in the catch below, so nothing is posted
                        // in that case either.
                        if(!(currentActivity.equals("ShortCut")&&mCurrentStation.getStationId().equals(stationId))) {
                            // Tells receivers of this action that the station has a new comment,
                            // passing its id and title.
                            Intent init1 = new Intent("com.welnera.radioworld.notification.update.station.comment");
                            init1.putExtra(ShortCut.KEY_STATION_ID, stationId);
                            init1.putExtra(ShortCut.KEY_STATION_TITLE, stationName);
                            sendBroadcast(init1);

                            String channelId = getString(R.string.notification_channel);

                            int appFlags = (int) System.currentTimeMillis();

                            Intent i = new Intent(getApplicationContext(), ShortCut.class);
                            i.putExtra(KEY_PLAYED_FROM_NOTIFICATION_STATION_COMMENT, stationId);

                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), appFlags /* Request code */, i, PendingIntent.FLAG_ONE_SHOT);
                            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            // The title is the app_name resource, and the HTML body fills both the
                            // collapsed text and the expanded BigTextStyle.
                            Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                                    .setSmallIcon(R.drawable.ic_app_icon_radio)
                                    .setContentTitle(getString(R.string.app_name))
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(msgData)))
                                    .setContentText(Html.fromHtml(msgData))
                                    .setPriority(Notification.PRIORITY_DEFAULT)
                                    .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                                    .setAutoCancel(true)
                                    .setSound(defaultSoundUri)
                                    .setContentIntent(pendingIntent)
                                    .build();
                            createNotificationChannel(channelId);
                            if (mNotificationManager == null)
                                mNotificationManager = NotificationManagerCompat.from(this);
                            // The station id is also the notification id, so a newer comment on
                            // the same station replaces the older one. A non-numeric id throws
                            // NumberFormatException, which the catch below handles.
                            mNotificationManager.notify(Integer.parseInt(stationId), notification);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }

    }


    /**
     * Downloads the commenter image on a background thread. Then, on the main thread, it
     * broadcasts the comment update and posts the chat notification, using the image cropped to a
     * circle or the launcher icon when the download produced nothing. The five constructor values
     * are kept in fields, and execute is called with no params, which doInBackground ignores.
     */
    public class generatePictureStyleNotification extends AsyncTask<String, Void, Bitmap> {

        private String mTitle;
        private String mMessage;
        private String mImageUrl;
        private String mStationId;
        private String mStationName;

        public generatePictureStyleNotification(String title, String message, String stationId, String stationName,String imageUrl) {
            super();
            this.mTitle = title;
            this.mMessage = message;
            this.mStationId = stationId;
            this.mStationName = stationName;
            this.mImageUrl = imageUrl;
        }

        /**
         * Runs off the main thread, where network access is allowed. Returns null for a malformed
         * URL, an I/O error, or data that BitmapFactory cannot decode.
         */
        @Override
        protected Bitmap doInBackground(String... params) {

            InputStream in;

            try {
                URL url = new URL(mImageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                in = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(in);

                return myBitmap;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the main thread once the download has finished, whether or not it produced a
         * bitmap.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            // Builds the same HTML body as showUserChatMessageNotification.
            String msgData = "<b>"+mTitle+"</b><br><br>"+mMessage;

            // Nothing is broadcast or posted unless a user id is stored.
            if(PreferenceHelper.getUserId(AppApplication.getInstance())!=null){
                {
                    Intent init1 = new Intent("com.welnera.radioworld.notification.update.station.comment");
                    init1.putExtra(ShortCut.KEY_STATION_ID, mStationId);
                    init1.putExtra(ShortCut.KEY_STATION_TITLE, mStationName);
                    sendBroadcast(init1);

                    // Current time cut to an int, used as the request code so this PendingIntent
                    // stays distinct from earlier ones.
                    int appFlags = (int) System.currentTimeMillis();

                    Intent i = new Intent(getApplicationContext(), ShortCut.class);
                    i.putExtra(KEY_PLAYED_FROM_NOTIFICATION_STATION_COMMENT, mStationId);

                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                   PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), appFlags /* Request code */, i, PendingIntent.FLAG_ONE_SHOT);
                    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                        if (result != null) {
                            // Posts on the "Default" channel id, not the resource channel, and
                            // takes its title from a fixed string instead of the app_name
                            // resource.
                            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "Default")
                                    .setSmallIcon(R.drawable.ic_app_icon_radio)
                                    .setContentTitle("Radio Monde FM")
                                    .setLargeIcon(getCircularBitmap(result))
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(msgData)))
                                    .setContentText(Html.fromHtml(msgData))
                                    .setPriority(Notification.PRIORITY_DEFAULT)
                                    .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                                    .setAutoCancel(true)
                                    .setSound(defaultSoundUri)
                                    .setContentIntent(pendingIntent)
                                    .build();
                            // Registers the "Default" channel before posting; its visible name
                            // still comes from the notification_channel resource.
                            createNotificationChannel("Default");
                            mNotificationManager = NotificationManagerCompat.from(getApplicationContext());
                            // mStationId must be a decimal int because it doubles as the
                            // notification id, so a newer comment on the same station replaces the
                            // older one.
                            mNotificationManager.notify(Integer.parseInt(mStationId), notification);
                        }else {
                            // Without a bitmap, the launcher icon replaces the circular avatar;
                            // every other setting matches the branch above.
                            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "Default")
                                    .setSmallIcon(R.drawable.ic_app_icon_radio)
                                    .setContentTitle("Radio Monde FM")
                                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(msgData)))
                                    .setContentText(Html.fromHtml(msgData))
                                    .setPriority(Notification.PRIORITY_DEFAULT)
                                    .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                                    .setAutoCancel(true)
                                    .setSound(defaultSoundUri)
                                    .setContentIntent(pendingIntent)
                                    .build();
                            createNotificationChannel("Default");
                            mNotificationManager = NotificationManagerCompat.from(getApplicationContext());
                            mNotificationManager.notify(Integer.parseInt(mStationId), notification);
                        }
                    }
                }
            }
        }
    /**
     * Crops to a square the size of the shorter side, taken from the top-left corner, and masks it
     * to a circle. For a 200×100 bitmap the output is 100×100 with radius 50, and the left 100×100
     * region shows through. Integer division rounds an odd side's radius down; 101 gives 50.
     */
    public static Bitmap getCircularBitmap(Bitmap bitmap) {
        Bitmap output;
        if (bitmap.getWidth() > bitmap.getHeight()) {
            output = Bitmap.createBitmap(bitmap.getHeight(),
                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        } else {
            output = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getWidth(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        float r = 0;
        if (bitmap.getWidth() > bitmap.getHeight()) {
            r = bitmap.getHeight() / 2;
        } else {
            r = bitmap.getWidth() / 2;
        }

        paint.setAntiAlias(true);
        // Clears the output to fully transparent, so everything outside the circle stays
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // The opaque circle is the mask; its color is covered once the bitmap is drawn over it.
        canvas.drawCircle(r, r, r, paint);
        // SRC_IN keeps bitmap pixels only where the destination already has alpha, which means
        // inside the circle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Source and destination rects are both the full bitmap size. The bitmap is therefore
        // drawn unscaled at the origin, and the canvas clips everything beyond the square.
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        // Posts under ID_NOTIFICATION_USER_CHAT_MESSAGE, so each call replaces the previous one.
        // The body is rendered as HTML, and the tap opens PlayerActivityDrawer with CLEAR_TOP.
        int appFlags = (int) System.currentTimeMillis();
        Intent intent = new Intent(this, PlayerActivityDrawer.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, appFlags /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);
        String channelId = getString(R.string.notification_channel);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notification_small_icon)
                        .setContentTitle(getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(Html.fromHtml(messageBody)))
                        .setContentText(Html.fromHtml(messageBody))
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
        createNotificationChannel(channelId);
        mNotificationManager = NotificationManagerCompat.from(this);
        mNotificationManager.notify(ID_NOTIFICATION_USER_CHAT_MESSAGE, notificationBuilder.build());
    }

    /**
     * Registers channelId on API 26 and later; below that, channels do not exist and the call does
     * nothing. The visible name always comes from the notification_channel resource, whatever id
     * is passed. Creating a channel whose id already exists only updates its name and description,
     * so the importance set here applies only the first time.
     */
    private void createNotificationChannel(String channelId) {

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.notification_channel);
            String description = getString(R.string.notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(description);
            // Badges are turned off on the channel as well as on each builder.
            channel.setShowBadge(false);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Downloads and decodes an image, blocking the calling thread. It must run off the main
     * thread, where Android throws NetworkOnMainThreadException for network access. Any exception,
     * including a bad URL, returns null, and a stream BitmapFactory cannot decode also gives null.
     */
    public Bitmap getBitmapfromUrl(String imageUrl)
    {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            return bitmap;

        } catch (Exception e) {
            e.printStackTrace();

            return null;

        }
    }

}
