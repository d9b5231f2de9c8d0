/*
 * Resolves a station's playable stream link and MIME type off the main thread before handing the
 * station to a caller, working only on the object returned by model.clone(). When the link looks
 * like a playlist (".pls" or ".m3u"), doInBackground first downloads the playlist text and takes
 * the first line holding "http" as the real link. It then requests that link with OkHttp and sets
 * the MIME type and shotcast flag from the response headers. onPostExecute calls onCancel when a
 * playlist gave no link or the MIME type ended up empty, and otherwise calls onComplete with the
 * updated clone.
 */
package com.welnera.radioworld.asynctask;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.welnera.radioworld.models.StationModel;
import com.welnera.radioworld.utils.Logger;
import com.welnera.radioworld.utils.NetworkAPIHandler;

import java.io.BufferedReader;
import java.io.StringReader;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class StreamProcessForChromecast extends AsyncTask<Void, Void, Void> {
    private StationModel model;
    private Callback callback;
    /**
     * isStreamInFile marks a playlist link and isStreamReadFromFile marks that a link was parsed
     * from it; onPostExecute uses the pair to tell a playlist that gave nothing from a direct
     * stream.
     */
    private boolean isStreamInFile = false, isStreamReadFromFile = false;

    public interface Callback {
        void onComplete(StationModel model);

        void onCancel();
    }

    /**
     * The task starts itself here, so callers only construct it, and as with any AsyncTask.execute
     * call this must happen on the main thread.
     */
    public StreamProcessForChromecast(StationModel model, Callback callback) {
        this.model = model.clone();
        this.callback = callback;
        if (this.model != null && this.callback != null) {
            execute();
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (!TextUtils.isEmpty(model.getStreamLink())) {
            if (model.getStreamLink().contains(".pls") || model.getStreamLink().contains(".m3u")) {
                isStreamInFile = true;
                try {
                    readStreamFromFile();
                } catch (Exception e) {
                    e.printStackTrace();
                    // isStreamReadFromFile stays false here, so onPostExecute reports onCancel.
                    return null;
                }
            }

            if (isStreamInFile) {
                // Headers are only probed once the playlist gave a direct link, so the playlist
                // URL itself is never probed.
                if (isStreamReadFromFile) {
                    try {
                        readHeadersFromStream();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        model.setMimeType("");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    readHeadersFromStream();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    model.setMimeType("");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Exceptions thrown by the caller's callback are printed rather than passed back to the
        // main thread.
        try {
            if (isStreamInFile && !isStreamReadFromFile) {
                callback.onCancel();
            } else if (TextUtils.isEmpty(model.getMimeType())) {
                callback.onCancel();
            } else {
                callback.onComplete(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readStreamFromFile() throws Exception {
        String streamData = NetworkAPIHandler.getInstance().get(model.getStreamLink());
        BufferedReader bufferedReader = new BufferedReader(new StringReader(streamData));
        if (bufferedReader != null) {
            String readLineData;

            while ((readLineData = bufferedReader.readLine()) != null) {
                String finalLink = parseLine(readLineData);
                if (!TextUtils.isEmpty(finalLink)) {
                    model.setStreamLink(finalLink);
                    isStreamReadFromFile = true;
                    return;
                }
            }
        }
    }

    private void readHeadersFromStream() throws Exception {
        Request request = new Request
                .Builder()
                .url(model.getStreamLink())
                .build();

        Response response = new OkHttpClient()
                .newCall(request)
                .execute();

        // On a non-2xx reply the MIME type is left unchanged and nothing else is read.
        if (!response.isSuccessful()) {

            response.close();

            return;
        }

        Headers headers = response.headers();

        // Only the headers are needed, so the response is closed before any body is read.
        response.close();

        // MIME
        String mimeType = headers.get("Content-Type");
        if (!TextUtils.isEmpty(mimeType)) {
            if (mimeType.trim().equals("audio/mpeg") ||
                    mimeType.trim().equals("audio/aacp")) {

                model.setMimeType(mimeType);

            } else {
                model.setMimeType("");
            }

        } else {
            model.setMimeType("audio/*");
        }

        // Shotcast Notice
        String icyNotice = headers.get("icy-notice2");
        if (!TextUtils.isEmpty(icyNotice)) {
            Logger.show("icy-notice2: " + icyNotice);
            // The flag is only ever set to true here, never cleared.
            model.setShotcastLink(true);
        } else {
            Logger.show("icy_notice2: Null");
        }

        Logger.show("MIME in TASK: " + mimeType);

        for (int i = 0; i < headers.size(); i++) {
            Logger.show("HEADER- " + headers.name(i) + ": " + headers.value(i));
        }
    }

    private String parseLine(String line) {
        if (line == null) {
            return null;
        }
        String trimmedString = line.trim();
        if (trimmedString.indexOf("http") < 0) {
            return "";
        }
        return (trimmedString.substring(trimmedString.indexOf("http")));
    }
}
