/*
 * Wraps OkHttp for blocking GET and POST requests that return the response body as a string or a
 * byte stream, and checks for an active network. Each request method builds a fresh OkHttpClient
 * from the class-wide connect and read timeouts (in seconds), then executes the call synchronously
 * on the calling thread. The call is stored in newCall so that cancel() can abort this instance's
 * most recent request. The timeouts are static, so getInstance(int, int) changes them for every
 * instance's later requests.
 */
package com.welnera.radioworld.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NetworkAPIHandler {
    public static final String TAG = "NetworkAPIHandler";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Static and shared by all instances: 4 s to connect and 5 s to read until getInstance(int,
     * int) overwrites them.
     */
    private static int CONNECT_TIMEOUT = 4;
    private static int READ_TIMEOUT = 5;
    public static final MediaType FORM_POST = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    /**
     * Most recent call made by this instance; it stays null until a request method runs.
     */
    Call newCall;
    public NetworkAPIHandler() {
    }

    public static NetworkAPIHandler getInstance() {
        return new NetworkAPIHandler();
    }

    public static NetworkAPIHandler getInstance(int connect_timeout, int read_timeout) {
        NetworkAPIHandler networkAPIHandler = new NetworkAPIHandler();
        CONNECT_TIMEOUT = connect_timeout;
        READ_TIMEOUT = read_timeout;
        return networkAPIHandler;
    }

    /**
     * A null mediaType falls back to JSON. The status code is not checked, so an error response's
     * body is returned like any other.
     */
    public String post(String url, String json, MediaType mediaType) throws IOException {
        OkHttpClient client = new OkHttpClient.Builder().
                connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS).
                readTimeout(READ_TIMEOUT, TimeUnit.SECONDS).
                build();
        RequestBody body ;
        if(mediaType != null) {
            body = RequestBody.create(mediaType, json);
        } else {
            body = RequestBody.create(JSON, json);
        }
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        newCall = client.newCall(request);
        Response response = newCall.execute();
        return response.body().string();
    }

    /**
     * Same as post with a JSON media type, but it also logs the URL.
     */
    public String post(String url, String json) throws Exception {

        Logger.show(url);

        OkHttpClient client = new OkHttpClient.Builder().
            connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS).
            readTimeout(READ_TIMEOUT, TimeUnit.SECONDS).
            build();
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
            .url(url)
            .post(body)
            .build();
        newCall = client.newCall(request);
        Response response = newCall.execute();
        return response.body().string();
    }

    public String postFormRequest(String url, RequestBody formBody) throws Exception {

        // A null body returns "" without any network call.
        if(formBody == null) {
            return "";
        }

        Logger.show(url);

        try {
            formBody.contentType().charset(Charset.forName("utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }


        OkHttpClient client = new OkHttpClient.Builder().
                connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS).
                readTimeout(READ_TIMEOUT, TimeUnit.SECONDS).
                build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        Log.e("SEARCH URL", "---: "+request.toString());
        newCall = client.newCall(request);
        Response response = newCall.execute();
        return response.body().string();
    }

    public String get(String url) throws IOException {

        Logger.show(url);

        OkHttpClient client = new OkHttpClient.Builder().
                connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS).
                readTimeout(READ_TIMEOUT, TimeUnit.SECONDS).
                build();
        Request request = new Request.Builder()
                .url(url)
                .build();
        newCall = client.newCall(request);
        Response response = newCall.execute();
        return response.body().string();
    }

    /**
     * Returns the live body stream, so the caller must read and close it to release the
     * connection.
     */
    public InputStream getForIS(String url) throws IOException {
        OkHttpClient client = new OkHttpClient.Builder().
                connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS).
                readTimeout(READ_TIMEOUT, TimeUnit.SECONDS).
                build();

        Request request = new Request.Builder().url(url).build();
        newCall = client.newCall(request);
        Response response = newCall.execute();
        return response.body().byteStream();
    }

    /**
     * Call this only after a request method has run; before that newCall is null and this throws.
     */
    public void cancel() throws Exception {
     if(!newCall.isCanceled()) {
         newCall.cancel();
     }
    }

    /**
     * Returns true only when an active network reports it is connected. A null context gives
     * false, and any exception is reported to Crashlytics and gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            if (context == null) {
                Logger.show("isNetworkAvailable context is NULL");
                return false;
            }
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager
                    .getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } catch (Exception e) {
            Crashlytics.logException(e);
            return false;
        }
    }

}
