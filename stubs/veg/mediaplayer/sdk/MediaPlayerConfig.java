/*
 * Stand-in for the VXG player SDK's MediaPlayerConfig (not served): the stream URL and the
 * settings the app passes. The stand-in player uses the URL, the connection detection time (as
 * the connect timeout) and the data receive timeout; the rest is only kept.
 */
package veg.mediaplayer.sdk;

public class MediaPlayerConfig {

    private String mConnectionUrl;
    private int mConnectionNetworkProtocol;
    private int mConnectionDetectionTime = 5000;
    private int mConnectionBufferingTime;
    private int mDecodingType;
    private int mRendererType;
    private int mDataReceiveTimeout = 30000;
    private int mNumberOfCPUCores;

    public void setConnectionUrl(String connectionUrl) {
        mConnectionUrl = connectionUrl;
    }

    public String getConnectionUrl() {
        return mConnectionUrl;
    }

    public void setConnectionNetworkProtocol(int connectionNetworkProtocol) {
        mConnectionNetworkProtocol = connectionNetworkProtocol;
    }

    public void setConnectionDetectionTime(int connectionDetectionTime) {
        mConnectionDetectionTime = connectionDetectionTime;
    }

    public int getConnectionDetectionTime() {
        return mConnectionDetectionTime;
    }

    public void setConnectionBufferingTime(int connectionBufferingTime) {
        mConnectionBufferingTime = connectionBufferingTime;
    }

    public void setDecodingType(int decodingType) {
        mDecodingType = decodingType;
    }

    public void setRendererType(int rendererType) {
        mRendererType = rendererType;
    }

    public void setDataReceiveTimeout(int dataReceiveTimeout) {
        mDataReceiveTimeout = dataReceiveTimeout;
    }

    public int getDataReceiveTimeout() {
        return mDataReceiveTimeout;
    }

    public void setNumberOfCPUCores(int numberOfCPUCores) {
        mNumberOfCPUCores = numberOfCPUCores;
    }
}
