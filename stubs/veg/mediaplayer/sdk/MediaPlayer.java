/*
 * Stand-in for the VXG player SDK's MediaPlayer (not served). It renders nothing, but it really
 * opens the configured URL (HttpURLConnection on a background thread, no redirects followed, so
 * only that URL) and reports through the callback's Status(int): CP_CONNECT_STARTING, then
 * PLP_PLAY_SUCCESSFUL when the answer is 2xx with an audio Content-Type, else CP_CONNECT_FAILED.
 * It then reads the stream (and its ICY in-band titles) until Close() (CP_STOPPED), the end of
 * the stream (PLP_EOS) or no data for the data receive timeout (CP_ERROR_NODATA_TIMEOUT).
 * getStreamInfo() gives the ICY headers and the last StreamTitle as a SHOUTCastMetadata block.
 */
package veg.mediaplayer.sdk;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

public class MediaPlayer {

    public enum PlayerState {
        Opening, Opened, Started, Closed
    }

    public enum PlayerNotifyCodes {
        CP_CONNECT_STARTING(101),
        CP_CONNECT_FAILED(102),
        CP_STOPPED(103),
        CP_ERROR_NODATA_TIMEOUT(104),
        PLP_PLAY_SUCCESSFUL(201),
        PLP_EOS(202);

        private final int mValue;

        PlayerNotifyCodes(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }

        public static PlayerNotifyCodes forValue(int value) {
            for (PlayerNotifyCodes code : values()) {
                if (code.mValue == value) {
                    return code;
                }
            }
            return null;
        }
    }

    public interface MediaPlayerCallback {

        int Status(int code);

        int OnReceiveData(ByteBuffer buffer, int size, long pts);
    }

    private PlayerState mState = PlayerState.Closed;
    private Connection mConnection;
    private boolean mMuted;

    public MediaPlayer(Context context, boolean useSurface) {
    }

    public int Open(MediaPlayerConfig config, MediaPlayerCallback callback) {
        Close();
        synchronized (this) {
            mConnection = new Connection(config, callback);
            mState = PlayerState.Opening;
        }
        new Thread(mConnection, "MediaPlayer").start();
        return 0;
    }

    public void Close() {
        Connection connection;
        synchronized (this) {
            connection = mConnection;
            mConnection = null;
            if (connection == null || mState == PlayerState.Closed) {
                mState = PlayerState.Closed;
                return;
            }
            mState = PlayerState.Closed;
        }
        connection.disconnect();
        connection.mCallback.Status(PlayerNotifyCodes.CP_STOPPED.value());
    }

    public synchronized PlayerState getState() {
        return mState;
    }

    public synchronized String getStreamInfo() {
        return mConnection == null ? "" : mConnection.streamInfo();
    }

    /**
     * The flag is only stored here and nothing in this stub reads it, so muting changes nothing,
     * unlike the SDK's player, which mutes its audio output.
     */
    public void toggleMute(boolean mute) {
        mMuted = mute;
    }

    /** Reports a code, and moves to a new state, only while this connection is the open one. */
    private void report(Connection connection, PlayerState state, PlayerNotifyCodes code) {
        synchronized (this) {
            if (connection != mConnection) {
                return;
            }
            mState = state;
            if (state == PlayerState.Closed) {
                mConnection = null;
            }
        }
        connection.mCallback.Status(code.value());
    }

    private class Connection implements Runnable {

        final MediaPlayerCallback mCallback;
        private final MediaPlayerConfig mConfig;
        private volatile HttpURLConnection mHttp;
        private volatile String mHeaders = "";
        private volatile String mTitle;

        Connection(MediaPlayerConfig config, MediaPlayerCallback callback) {
            mConfig = config;
            mCallback = callback;
        }

        @Override
        public void run() {
            report(this, PlayerState.Opening, PlayerNotifyCodes.CP_CONNECT_STARTING);
            InputStream in;
            int metaInterval;
            try {
                mHttp = (HttpURLConnection) new URL(mConfig.getConnectionUrl()).openConnection();
                mHttp.setConnectTimeout(mConfig.getConnectionDetectionTime());
                mHttp.setReadTimeout(mConfig.getDataReceiveTimeout());
                mHttp.setInstanceFollowRedirects(false);
                mHttp.setRequestProperty("Icy-MetaData", "1");
                String type = mHttp.getContentType();
                if (mHttp.getResponseCode() / 100 != 2 || type == null || !type.toLowerCase().startsWith("audio/")) {
                    throw new IOException("Not an audio stream: " + mHttp.getResponseCode() + " " + type);
                }
                StringBuilder headers = new StringBuilder();
                for (Map.Entry<String, List<String>> header : mHttp.getHeaderFields().entrySet()) {
                    if (header.getKey() != null && header.getKey().toLowerCase().startsWith("icy-")) {
                        headers.append(header.getKey().toLowerCase()).append(": ").append(header.getValue().get(0)).append('\n');
                    }
                }
                mHeaders = headers.toString();
                String interval = mHttp.getHeaderField("icy-metaint");
                metaInterval = interval == null ? 0 : Integer.parseInt(interval.trim());
                in = mHttp.getInputStream();
            } catch (IOException | RuntimeException e) {
                disconnect();
                report(this, PlayerState.Closed, PlayerNotifyCodes.CP_CONNECT_FAILED);
                return;
            }
            report(this, PlayerState.Started, PlayerNotifyCodes.PLP_PLAY_SUCCESSFUL);
            PlayerNotifyCodes end = PlayerNotifyCodes.PLP_EOS;
            try {
                byte[] buffer = new byte[8192];
                while (metaInterval > 0 ? readTitle(in, metaInterval, buffer) : in.read(buffer) != -1) {
                }
            } catch (SocketTimeoutException e) {
                end = PlayerNotifyCodes.CP_ERROR_NODATA_TIMEOUT;
            } catch (IOException e) {
                // A dropped connection ends the stream like its end does.
            }
            disconnect();
            report(this, PlayerState.Closed, end);
        }

        /** Skips one block of audio and reads the metadata after it; false at the end. */
        private boolean readTitle(InputStream in, int metaInterval, byte[] buffer) throws IOException {
            if (!readFully(in, buffer, metaInterval)) {
                return false;
            }
            int length = in.read() * 16;
            if (length < 0) {
                return false;
            }
            byte[] metadata = new byte[length];
            if (!readFully(in, metadata, length)) {
                return false;
            }
            String text = new String(metadata, "UTF-8");
            int start = text.indexOf("StreamTitle='");
            if (start >= 0) {
                int end = text.indexOf("';", start + 13);
                mTitle = text.substring(start + 13, end >= 0 ? end : text.length());
            }
            return true;
        }

        /** Reads count bytes into buffer, wrapping around when count is longer; false at the end. */
        private boolean readFully(InputStream in, byte[] buffer, int count) throws IOException {
            int done = 0;
            while (done < count) {
                int offset = done % buffer.length;
                int read = in.read(buffer, offset, Math.min(count - done, buffer.length - offset));
                if (read < 0) {
                    return false;
                }
                done += read;
            }
            return true;
        }

        String streamInfo() {
            if (mHeaders.isEmpty() && mTitle == null) {
                return "";
            }
            return "<SHOUTCastMetadata>\n" + mHeaders + (mTitle == null ? "" : "StreamTitle='" + mTitle + "';\n")
                    + "</SHOUTCastMetadata>";
        }

        void disconnect() {
            HttpURLConnection http = mHttp;
            if (http != null) {
                http.disconnect();
            }
        }
    }
}
