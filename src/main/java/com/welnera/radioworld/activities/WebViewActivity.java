/*
 * Shows a web page whose address comes from a string resource, with JavaScript enabled, under a
 * toolbar with an up arrow. A progress dialog is created and shown in the client's constructor,
 * before the first load starts, and closes when a page finishes loading or fails. Links are loaded
 * inside the same WebView instead of another app. The dialog is also closed in onDestroy so it
 * does not outlive the activity.
 */
package com.welnera.radioworld.activities;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welnera.radioworld.R;
import com.welnera.radioworld.utils.Logger;

public class WebViewActivity extends AppCompatActivity {
    /**
     * Created in MyWebViewClient's constructor; the same instance is read by the client callbacks
     * and by onDestroy.
     */
    private ProgressDialog mTaskProgress;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.menu_broadcaster_station));
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView webView = (WebView) findViewById(R.id.id_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // The client is set before loadUrl, so the progress dialog is already showing when loading
        // starts.
        webView.setWebViewClient(new MyWebViewClient());
        webView.loadUrl(getString(R.string.api_url_radio_genre_page));
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onDestroy() {
        if (mTaskProgress != null && mTaskProgress.isShowing()) {
            mTaskProgress.dismiss();
        }
        super.onDestroy();
    }

    private class MyWebViewClient extends WebViewClient {
        public MyWebViewClient() {
            mTaskProgress = new ProgressDialog(WebViewActivity.this);
            mTaskProgress.setMessage(getString(R.string.please_wait));

            // The listener returns false, so key events go on to the dialog's default handling.
            mTaskProgress.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    try {
                        event.getKeyCode();
                    } catch (Exception exp) {
                    }
                    return false;
                }
            });

            // A touch outside the dialog does not close it while the page loads.
            mTaskProgress.setCanceledOnTouchOutside(false);
            mTaskProgress.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            view.loadUrl(request.getUrl().toString());
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Pages can finish more than once, so the dialog is only dismissed while it is still
            // showing.
            if (mTaskProgress.isShowing()) {
                mTaskProgress.dismiss();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            // A load error also closes the dialog, so it does not stay up forever; the error text
            // is only logged.
            if (mTaskProgress.isShowing()) {
                mTaskProgress.dismiss();
            }
            Logger.show("Exception: " + description);
        }
    }
}
