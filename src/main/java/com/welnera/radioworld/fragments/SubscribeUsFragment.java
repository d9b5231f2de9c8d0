/*
 * Collects a subscription form (name, email, birth date, city and three spinner choices) and hands
 * it to SubscribeUsTask. onCreate loads the country, language and gender lists from JSON assets
 * into adapters before any view exists. onActivityCreated then attaches those adapters to the
 * spinners and wires the button and the read-only date field. On submit, validation runs first,
 * then the selected key codes and text are copied into one reused SubscribeUsModel. The task is
 * built with a callback that shows a progress dialog, restarts the app from the splash screen on
 * success, finishes the activity on error, and only hides the dialog on cancel.
 */
package com.welnera.radioworld.fragments;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.welnera.radioworld.AppApplication;
import com.welnera.radioworld.R;
import com.welnera.radioworld.activities.SplashActivity;
import com.welnera.radioworld.asynctask.SubscribeUsTask;
import com.welnera.radioworld.models.SubscribeSpinnerModel;
import com.welnera.radioworld.models.SubscribeUsModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscribeUsFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    private EditText nameEdt, emailEdt, dobEdt, cityEdt;
    private AppCompatSpinner countrySpinner, languageSpinner, genderSpinner;
    private Button subscribeButton;
    /**
     * Each stays null when its asset fails to load or has no entries; onActivityCreated skips null
     * adapters.
     */
    private CustomSpinnerAdapter countryAdapter, languageAdapter, genderAdapter;
    /**
     * One model per fragment, overwritten on each submit.
     */
    private SubscribeUsModel apiInputModel;
    private SubscribeUsTask subscribeUsTask;
    private ProgressDialog progressDialog;
    /**
     * Index of the right-hand drawable in the start, top, right, bottom array returned by
     * getCompoundDrawables.
     */
    private final int DRAWABLE_RIGHT = 2;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lists are read once per fragment instance, so recreating only the view reuses the
        // filled adapters instead of adding duplicate entries.
        readCountries();
        readLanguages();
        readGender();
        apiInputModel = new SubscribeUsModel();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscribe_us_form, container, false);

        nameEdt = (EditText) view.findViewById(R.id.id_subscribe_form_name);
        emailEdt = (EditText) view.findViewById(R.id.id_subscribe_form_email);
        dobEdt = (EditText) view.findViewById(R.id.id_subscribe_form_dob);
        cityEdt = (EditText) view.findViewById(R.id.id_subscribe_form_city);
        countrySpinner = (AppCompatSpinner) view.findViewById(R.id.id_subscribe_form_country);
        languageSpinner = (AppCompatSpinner) view.findViewById(R.id.id_subscribe_form_language);
        genderSpinner = (AppCompatSpinner) view.findViewById(R.id.id_subscribe_form_gender);
        subscribeButton = (Button) view.findViewById(R.id.id_subscribe_form_button);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        subscribeButton.setOnClickListener(this);
        dobEdt.setOnTouchListener(this);
        // Removing the key listener and focus keeps the keyboard from opening, so the date can
        // only be set through the picker opened by onClick or onTouch.
        dobEdt.setKeyListener(null);
        dobEdt.setFocusable(false);
        dobEdt.setOnClickListener(this);

        // The null checks cover an asset that failed to parse; that spinner is then left without
        // an adapter.
        if (countryAdapter != null) {
            countrySpinner.setAdapter(countryAdapter);
        }
        if (languageAdapter != null) {
            languageSpinner.setAdapter(languageAdapter);
        }
        if (genderAdapter != null) {
            genderSpinner.setAdapter(genderAdapter);
        }
    }

    /**
     * Read gender list from assets
     */
    private void readGender() {
        try {
            String genderJsonString = readFromAssets("data/gender_data");
            // An empty file skips parsing; a missing file or malformed JSON throws and is silently
            // ignored, leaving genderAdapter null.
            if (!TextUtils.isEmpty(genderJsonString)) {
                JSONObject jsonObject = new JSONObject(genderJsonString);
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                if (jsonArray.length() > 0) {

                    if (genderAdapter == null) {
                        genderAdapter = new CustomSpinnerAdapter();
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonData = jsonArray.getJSONObject(i);
                        SubscribeSpinnerModel spinnerModel = new SubscribeSpinnerModel();
                        spinnerModel.setKeyCode(jsonData.getString("gender_code"));
                        spinnerModel.setValue(jsonData.getString("gender"));
                        genderAdapter.addItem(spinnerModel);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Read languages from assets
     */
    private void readLanguages() {
        try {
            String languageJsonString = readFromAssets("data/language_data");
            if (!TextUtils.isEmpty(languageJsonString)) {
                JSONObject jsonObject = new JSONObject(languageJsonString);
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                if (jsonArray.length() > 0) {

                    if (languageAdapter == null) {
                        languageAdapter = new CustomSpinnerAdapter();
                    }

                    // Each entry stores iso_code3 as the key sent on submit and language as the
                    // shown label.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonData = jsonArray.getJSONObject(i);
                        SubscribeSpinnerModel spinnerModel = new SubscribeSpinnerModel();
                        spinnerModel.setKeyCode(jsonData.getString("iso_code3"));
                        spinnerModel.setValue(jsonData.getString("language"));
                        languageAdapter.addItem(spinnerModel);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Read countries from assets
     */
    private void readCountries() {
        try {
            String countryJsonString = readFromAssets("data/country_data");
            if (!TextUtils.isEmpty(countryJsonString)) {
                JSONObject jsonObject = new JSONObject(countryJsonString);
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                if (jsonArray.length() > 0) {

                    if (countryAdapter == null) {
                        countryAdapter = new CustomSpinnerAdapter();
                    }

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonData = jsonArray.getJSONObject(i);
                        SubscribeSpinnerModel spinnerModel = new SubscribeSpinnerModel();
                        // iso_code is the submitted key and country_name_rs the shown name; a
                        // missing field in any entry throws and abandons the remaining entries,
                        // keeping those already added.
                        spinnerModel.setKeyCode(jsonData.getString("iso_code"));
                        spinnerModel.setValue(jsonData.getString("country_name_rs"));
                        countryAdapter.addItem(spinnerModel);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Validate form before allowing to submit to server
     */
    private boolean checkDataEntered() {
        // All three checks run before returning, so every empty or bad field shows its error at
        // once rather than only the first; city is not checked.
        boolean isNameValid = true, isEmailValid = true, isDobEntered = true;
        if (nameEdt.getText().toString().trim().equals("")) {
            nameEdt.setError(getString(R.string.su_error));
            isNameValid = false;
        }
        if (emailEdt.getText().toString().trim().equals("")) {
            emailEdt.setError(getString(R.string.su_error));
            isEmailValid = false;
        } else if (!AppApplication.isEmailValid(emailEdt.getText().toString().trim())) {
            emailEdt.setError(getString(R.string.id_subscribe_form_enter_valid_email_txt));
            isEmailValid = false;
        }
        if (dobEdt.getText().toString().trim().equals("")) {
            dobEdt.setError(getString(R.string.su_error));
            isDobEntered = false;
        }
        return (isNameValid && isEmailValid && isDobEntered);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.id_subscribe_form_button:
                if (checkDataEntered()) {
                    // Spinner positions index straight into the adapter lists because getView
                    // renders them in list order; the key code, not the label, is stored.
                    apiInputModel.setGender(genderAdapter.getItem(genderSpinner.getSelectedItemPosition()).getKeyCode());
                    apiInputModel.setLanguage(languageAdapter.getItem(languageSpinner.getSelectedItemPosition()).getKeyCode());
                    apiInputModel.setCountry(countryAdapter.getItem(countrySpinner.getSelectedItemPosition()).getKeyCode());
                    // Text fields are stored untrimmed, even though validation trimmed them.
                    apiInputModel.setName(nameEdt.getText().toString());
                    apiInputModel.setEmail(emailEdt.getText().toString());
                    apiInputModel.setDob(dobEdt.getText().toString());
                    apiInputModel.setCity(cityEdt.getText().toString());
                    startSubscribeTask();
                }
                break;

            case R.id.id_subscribe_form_dob:
                openDatePickerDialog();
                break;
        }
    }

    /**
     * Start network call to upload data to server
     */
    private void startSubscribeTask() {
        // The task is kept in a field so the dialog's back-key listener can cancel it.
        subscribeUsTask = new SubscribeUsTask(apiInputModel, new SubscribeUsTask.Callback() {
            @Override
            public void onStart() {
                // The dialog is built once and reused by later submissions.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage(getString(R.string.please_wait));
                    progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                            if (i == KeyEvent.KEYCODE_BACK) {
                                if (subscribeUsTask != null) {
                                    subscribeUsTask.cancel();
                                }
                            }
                            // Returning false lets the dialog's normal back handling still run
                            // after the cancel request.
                            return false;
                        }
                    });
                }
                progressDialog.show();
            }

            @Override
            public void onComplete() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Restart app on successful data submission
                try {
                    Intent mainActivity = new Intent(getActivity(), SplashActivity.class);
                    // Request code 123456 with FLAG_CANCEL_CURRENT replaces any earlier pending
                    // intent for the same request, so only one restart is pending.
                    PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 123456, mainActivity, PendingIntent.FLAG_CANCEL_CURRENT);

                    AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                    // The splash launch is scheduled 200 ms ahead in wall-clock time, then
                    // finishAffinity closes this activity and those below it with the same
                    // affinity, so the app comes back from the splash screen.
                    mgr.set(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis() + 200, pendingIntent);
                    ActivityCompat.finishAffinity(getActivity());
                } catch (Exception e) {
                }
            }

            @Override
            public void onError() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Close the screen on error
                try {
                    // Finishing fails when the fragment is already detached and getActivity
                    // returns null; the catch hides that.
                    getActivity().finish();
                } catch (Exception e) {
                }
            }

            @Override
            public void onCancel() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only the release is handled; down and move events return false so the view keeps
        // processing them.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // Counts a release within the right icon's width of the field's right edge. With right
            // at 600 and a 48-wide icon, rawX must be at least 552. A touch on the icon is consumed.
            if (motionEvent.getRawX() >= (dobEdt.getRight() - dobEdt.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                openDatePickerDialog();
                return true;
            }
        }
        return false;
    }

    //Spinner adapter to set language, country & gender data to spinner
    private class CustomSpinnerAdapter extends BaseAdapter {

        /**
         * Holds entries in display order, with device-matching entries moved to the front.
         */
        private List<SubscribeSpinnerModel> modelList;
        private String deviceCountryCode;
        private String deviceLanguageCode;

        public CustomSpinnerAdapter() {
            modelList = new ArrayList<>();
            // Country codes are compared upper-case and language codes lower-case, so the key case
            // in the asset files does not matter.
            deviceCountryCode = AppApplication.getCountryCode().toUpperCase();
            deviceLanguageCode = AppApplication.getDeviceLanguageISO3().toLowerCase();
        }

        public void addItem(SubscribeSpinnerModel item) {
            try {
                // A key equal to the device country or language is inserted at index 0, so it
                // becomes the spinner's initial selection; with several matches, the last one
                // added ends up first. Example: with device country XY, key "xy" matches after
                // upper-casing and goes to the top.
                if (item.getKeyCode().toUpperCase().equals(deviceCountryCode) || item.getKeyCode().toLowerCase().equals(deviceLanguageCode)) {
                    modelList.add(0, item);
                } else {
                    modelList.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            return modelList.size();
        }

        @Override
        public SubscribeSpinnerModel getItem(int position) {
            return modelList.get(position);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, since entries carry no id of their own.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses the recycled row when one is given and inflates only when none is passed.
            if (view == null) {
                LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                view = layoutInflater.inflate(R.layout.custom_subscribe_spinner_row, viewGroup, false);
            }
            TextView spinnerTxtView = (TextView) view.findViewById(R.id.id_subscribe_spinner_textview);
            spinnerTxtView.setText(modelList.get(i).getValue());
            return view;
        }
    }


    /**
     * Opens on today's date each time, not on any date already entered.
     */
    private void openDatePickerDialog() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // The chosen date is written as year-month-day without zero padding, so a month index of 0
        // becomes 1, not 01.
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                // The picker reports a zero-based month
                dobEdt.setText(i + "-" + (i1 + 1) + "-" + i2);
                // Moves focus on to the city field after the date is set.
                cityEdt.requestFocus();
            }
        }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Get Json string containing file data from assets
     *
     * @param fileName - asset file name
     * @return data
     * @throws IOException
     */
    public String readFromAssets(String fileName) throws IOException {
        // Lines are joined without separators, which is harmless for the JSON assets read here; a
        // missing asset throws IOException to the caller.
        BufferedReader reader = new BufferedReader(new InputStreamReader(getActivity().getAssets().open(fileName)));
        StringBuilder data = new StringBuilder();
        String mLine = reader.readLine();
        while (mLine != null) {
            data.append(mLine);
            mLine = reader.readLine();
        }
        reader.close();
        return data.toString();
    }
}
