/*
 * Shows the reply to a problem the user reported. The title, problem id and description arrive as
 * intent extras and are written into the layout's text views. If any of the three is missing, or
 * when the user goes back or up after a full load, the activity opens PlayerActivityDrawer and
 * finishes itself. Both isHavingIntentData variants fill the views and report whether all three
 * extras were present, so the views must be looked up before either is called.
 */
package com.welnera.radioworld.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.welnera.radioworld.R;

public class NotificationUserProblemResponseActivity extends BaseActivity {

    /**
     * Callers must set all three extra keys, since isHavingIntentData returns true only when
     * title, problem id and description are all present.
     */
    public static final String USER_PROB_TITLE_KEY = "user_prob_title";
    public static final String USER_PROB_PROBLEM_ID_KEY = "user_prob_problem_id_title";
    public static final String USER_PROB_DESCRIPTION_KEY = "user_prob_description_title";

    private Toolbar toolbar;
    private TextView title;
    private TextView problemId;
    private TextView description;

    /**
     * These hold the last values read from an intent and are written as a side effect of each
     * isHavingIntentData call.
     */
    private String titleStr;
    private String problemIdStr;
    private String descriptionStr;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_user_problem_response);

        toolbar = findViewById(R.id.toolbar);

        title = findViewById(R.id.id_user_problem_title);
        problemId = findViewById(R.id.id_user_problem_id_problem);
        description = findViewById(R.id.id_user_problem_description);
        // The problem id is still formatted and set on each load, but it stays hidden because
        // nothing here makes it visible again.
        problemId.setVisibility(View.GONE);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This runs after the view lookups above because the check writes into title, problemId
        // and description, which would otherwise be null. A partial intent, such as one with only
        // a title, leaves that title shown but still redirects.
        if (!isHavingIntentData()) {
            startActivity(new Intent(getApplicationContext(), PlayerActivityDrawer.class));
            ActivityCompat.finishAfterTransition(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the first, so back and a rotation show it too.
        setIntent(intent);
        // This checks the passed intent rather than getIntent(); after setIntent both refer to the
        // same object.
        if (!isHavingIntentData(intent)) {
            startActivity(new Intent(getApplicationContext(), PlayerActivityDrawer.class));
            ActivityCompat.finishAfterTransition(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back after a complete load goes to the player screen instead of the previous entry. The
        // check re-reads the extras and rewrites the views as it goes.
        if (isHavingIntentData()) {
            startActivity(new Intent(getApplicationContext(), PlayerActivityDrawer.class));
            ActivityCompat.finishAfterTransition(this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up is routed through the same back logic, and the super call's result is still
            // returned afterwards.
            onBackPressed();

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each later extra is read only once the earlier one exists, so views are filled up to the
     * first missing key and then false is returned. This follows the same steps as the no-argument
     * version, but on the given intent.
     */
    private boolean isHavingIntentData(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra(USER_PROB_TITLE_KEY)) {
                titleStr = intent.getStringExtra(USER_PROB_TITLE_KEY);

                title.setText(titleStr);

                if (intent.hasExtra(USER_PROB_PROBLEM_ID_KEY)) {
                    problemIdStr = intent.getStringExtra(USER_PROB_PROBLEM_ID_KEY);
                    problemId.setText(getString(R.string.notification_user_problem_response_ticket_id, problemIdStr));

                    if (intent.hasExtra(USER_PROB_DESCRIPTION_KEY)) {
                        descriptionStr = intent.getStringExtra(USER_PROB_DESCRIPTION_KEY);
                        description.setText(descriptionStr);

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * This reads getIntent(), which after onNewIntent is the newest intent.
     */
    private boolean isHavingIntentData() {
        if (getIntent() != null) {
            if (getIntent().hasExtra(USER_PROB_TITLE_KEY)) {
                titleStr = getIntent().getStringExtra(USER_PROB_TITLE_KEY);

                title.setText(titleStr);

                if (getIntent().hasExtra(USER_PROB_PROBLEM_ID_KEY)) {
                    problemIdStr = getIntent().getStringExtra(USER_PROB_PROBLEM_ID_KEY);
                    problemId.setText(getString(R.string.notification_user_problem_response_ticket_id, problemIdStr));

                    if (getIntent().hasExtra(USER_PROB_DESCRIPTION_KEY)) {
                        descriptionStr = getIntent().getStringExtra(USER_PROB_DESCRIPTION_KEY);
                        description.setText(descriptionStr);

                        return true;
                    }
                }
            }
        }

        return false;
    }
}
