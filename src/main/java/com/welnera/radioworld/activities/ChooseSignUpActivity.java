/*
 * Shows the sign-up choice layout with no further logic; unlike BaseActivity subclasses, it does
 * not report its visibility to AppApplication.
 */
package com.welnera.radioworld.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.welnera.radioworld.R;

public class ChooseSignUpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_signup);
    }
}
