/*
 * Hosts the podcast detail fragment declared in its layout and keeps the PodCastModel passed in
 * the launch intent. Other code reads that model through getPodCastModel and passes a toolbar to
 * setupToolbar, which titles it and installs it as the action bar with an up arrow.
 */
package com.welnera.radioworld.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.welnera.radioworld.R;
import com.welnera.radioworld.fragments.PodCastDetailFragment;
import com.welnera.radioworld.models.podcast.PodCastModel;

public class PodCastDetailActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = "PodCastDetailActivity";

    /**
     * This key holds a serializable PodCastModel extra, and the cast in onCreate throws
     * ClassCastException if another type is stored under it.
     */
    public static final String ACT_POD_CAST_MODEL = "pod_cast_name";

    private PodCastModel podCastModel;

    private PodCastDetailFragment podCastFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model is read before setContentView, so it is already set when the layout and the
        // fragment it declares are inflated; it stays null if the extra is absent.
        podCastModel = (PodCastModel) getIntent().getSerializableExtra(ACT_POD_CAST_MODEL);

        setContentView(R.layout.activity_fragment_pod_cast_detail);

        podCastFragment = (PodCastDetailFragment) getSupportFragmentManager().findFragmentById(R.id.frag_pod_cast_detail);
    }

    public PodCastModel getPodCastModel() {
        return podCastModel;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * For example, name Jazz and category Music give the title Jazz (Music), while a null model or
     * an empty name gives PodCast. The toolbar becomes the action bar only here, so
     * getSupportActionBar depends on this call.
     */
    public void setupToolbar(Toolbar toolbar) {
        if (podCastModel != null) {
            if (!TextUtils.isEmpty(podCastModel.getPodCastName())) {
                try {
                    toolbar.setTitle(podCastModel.getPodCastName() + " (" + podCastModel.getPodCastCategory() + ")");
                } catch (Exception e) {
                    toolbar.setTitle(podCastModel.getPodCastName());
                }
            } else {
                toolbar.setTitle("PodCast");
            }
        } else {
            toolbar.setTitle("PodCast");
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // Every id falls to the default branch, so clicks have no effect.
        switch (v.getId()) {

            default:
                break;
        }
    }
}
