/*
 * Shows a screen with a toolbar, a heading in a custom asset font, and log-in and sign-up buttons,
 * and closes the host activity when Up is pressed. The views are found in onCreateView, but the
 * toolbar is installed and the font applied in onActivityCreated, once the host activity exists.
 */
package com.welnera.radioworld.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welnera.radioworld.R;

public class ChooseSignUpFragment extends Fragment {

    private Toolbar toolbar;
    private TextView rfmTextView;
    private Button logInButton, signupButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onOptionsItemSelected gets the toolbar's Up (home) presses.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_signup, container, false);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        rfmTextView=(TextView)view.findViewById(R.id.id_choose_signup_rfm_text);

        logInButton = (Button) view.findViewById(R.id.id_choose_signup_button_login);

        signupButton = (Button) view.findViewById(R.id.id_choose_signup_button_signup);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The toolbar can only become the support action bar once the host activity exists. The
        // title is set to an empty string so only the Up arrow and the layout content show.
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");

        // Loads the font from the app's assets folder each time the activity is created, and
        // applies it only to the heading text.
        Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/airstream.regular.ttf");
        rfmTextView.setTypeface(typeface);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the whole host activity instead of popping a fragment back stack.
            getActivity().finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
