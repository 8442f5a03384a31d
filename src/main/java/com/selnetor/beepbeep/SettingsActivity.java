/*
 * Settings screen that loads the stored preferences into its widgets, writes them back and uploads
 * part of them when Back is pressed. onCreate inflates the layout, fills the widgets from
 * PreferencesWrapper and subscribes to the application's Mediator. The Back key saves every
 * widget, starts an asynchronous upload of the device id and radius, and leaves the screen open
 * until the server's reply handler calls finish. onDestroy publishes "settings_updated" and then
 * unsubscribes. A Twitter section shows the authorised screen name, or a message when no account
 * is authorised, and can clear the stored credentials.
 */
package com.selnetor.beepbeep;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selnetor.beepbeep.webrequests.BaseRequest;
import com.selnetor.beepbeep.webrequests.PreferencesPutRequestAsync;

public class SettingsActivity extends BaseActivity implements MediatorSubscriber {
    private SeekBar incidentRadiusSeekBar;
    private TextView incidentRadiusTextView;
    /**
     * Set in attachMediator during onCreate and used again in onDestroy to publish and
     * unsubscribe.
     */
    private Mediator _mediator;
    /**
     * Holds the most recently shown toast, so that showToast can cancel it before showing the next
     * one.
     */
    private Toast lastToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Has to run after setContentView, because initView finds its widgets in the inflated
        // layout.
        initView();

        attachMediator();
    }

    private void attachMediator() {
        _mediator = ((BeepBeepApplication) getApplication()).getMediator();
        _mediator.subscribe(this);
    }



    /**
     * Subscribed so that it can publish through the mediator, but incoming messages trigger no
     * action.
     */
    @Override
    public void mediatorMessage(String msg, String... args) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Published on every destroy, including destroys not preceded by savePreferences, so
        // subscribers are told to reload whatever is currently saved.
        _mediator.publish("settings_updated");
        _mediator.unSubscribe(this);
    }


    private void initView() {
        incidentRadiusTextView = (TextView) findViewById(R.id.TextViewIncidentRadius);
        incidentRadiusSeekBar = (SeekBar) findViewById(R.id.seekBarRadius);

        // The listener is attached before populatePrefValues calls setProgress, so that call
        // updates the label, e.g. to "70 miles" with the default radius.
        setupSeekbarCallback();
        populatePrefValues();
    }

    private void populatePrefValues() {
        // Declared final because the Deauthorise click listener below captures it.
        final PreferencesWrapper prefs = new PreferencesWrapper(this);
        incidentRadiusSeekBar.setProgress(prefs.getIncidentRadius());
        ((CheckBox) findViewById(R.id.CheckBoxMinorIncidents))
                .setChecked(prefs.getPushMinorIncidents());
        ((CheckBox) findViewById(R.id.CheckBoxRoadworks)).setChecked(prefs.getPushRoadworks());
        ((CheckBox) findViewById(R.id.CheckBoxModerateIncidents))
                .setChecked(prefs.getPushModerateIncidents());
        ((CheckBox) findViewById(R.id.CheckBoxSevereIncidents))
                .setChecked(prefs.getPushSevereIncidents());
        ((EditText) findViewById(R.id.editTextRoadFilter)).setText(prefs.getRoadFilter());
        ((CheckBox) findViewById(R.id.CheckBoxFutureEvents)).setChecked(prefs.getFutureEvents());
        ((CheckBox) findViewById(R.id.checkBoxShowRoadworks)).setChecked(prefs.getShowRoadworks());
        ((CheckBox) findViewById(R.id.CheckBoxEnableNotifications))
                .setChecked(prefs.getEnableNotifications());


        // The saved secret decides which state is shown: when present, the screen name is shown
        // after an "@" and the no-accounts message is hidden.
        if(prefs.getTwitterOAuthSecret() != null) {
            final TextView t = (TextView) findViewById(R.id.TextViewAuthorisedAccountScreenName);
            t.setText("@"+prefs.getTwitterOAuthScreenName());
            findViewById(R.id.TextViewNoAccountsAuthorised).setVisibility(View.GONE);
        } else {
            findViewById(R.id.TextViewAuthorisedAccountScreenName).setVisibility(View.GONE);
            // The Deauthorise button is hidden here, but its listener below is still attached in
            // both cases.
            findViewById(R.id.buttonDeauthorise).setVisibility(View.GONE);
        }

        findViewById(R.id.buttonDeauthorise).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes all three Twitter keys, then switches the views to the no-account state
                // directly instead of reloading the preferences.
                prefs.clearTwitterAuth();
                findViewById(R.id.TextViewAuthorisedAccountScreenName).setVisibility(View.GONE);
                findViewById(R.id.buttonDeauthorise).setVisibility(View.GONE);
                findViewById(R.id.TextViewNoAccountsAuthorised).setVisibility(View.VISIBLE);
            }
        });
    }

    private void setupSeekbarCallback() {
        incidentRadiusSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser is ignored, so both dragging and a call to setProgress update
                        // the label; progress is shown directly as miles.
                        incidentRadiusTextView.setText(String.format("%d miles", progress));
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes Back, so the activity stays open here; it closes only when the
        // upload's response handler calls finish. Other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            savePreferences();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each setter commits on its own, so this makes nine synchronous disk writes before the upload
     * starts.
     */
    private void savePreferences() {
        final PreferencesWrapper prefs = new PreferencesWrapper(this);

        prefs.setIncidentRadius(incidentRadiusSeekBar.getProgress());
        prefs.setPushMinorIncidents(((CheckBox) findViewById(R.id.CheckBoxMinorIncidents)).isChecked());
        prefs.setPushModerateIncidents(((CheckBox) findViewById(R.id.CheckBoxModerateIncidents)).isChecked());
        prefs.setPushSevereIncidents(((CheckBox) findViewById(R.id.CheckBoxSevereIncidents)).isChecked());
        prefs.setPushRoadworks(((CheckBox) findViewById(R.id.CheckBoxRoadworks)).isChecked());
        prefs.setRoadFilter(((EditText) findViewById(R.id.editTextRoadFilter)).getText().toString());
        prefs.setFutureEvents(((CheckBox) findViewById(R.id.CheckBoxFutureEvents)).isChecked());
        prefs.setShowRoadworks(((CheckBox) findViewById(R.id.checkBoxShowRoadworks)).isChecked());
        prefs.setEnableNotifications(((CheckBox) findViewById(R.id.CheckBoxEnableNotifications)).isChecked());


        // Runs after the local writes, so getIncidentRadius in updateServer reads the value just
        // saved.
        updateServer(prefs);
    }

    private void updateServer(PreferencesWrapper prefs) {
        showToast("Sending preferences to server...", Toast.LENGTH_SHORT);
        final PreferencesPutRequestAsync preferencesRequest = new PreferencesPutRequestAsync(
                new BaseRequest.ResponseHandler() {
                    @Override
                    public void response(int statusCode, String payload) {
                        // Only status 200 selects the first message; any other status selects the
                        // failure text.
                        final String toastMsg = (statusCode == 200)?
                                "Sending preferences to server...":
                                "Preferences could not be uploaded at this time";
                        showToast(toastMsg, Toast.LENGTH_SHORT);
                        // Called for every response, whatever the status, so the screen closes
                        // once the server has answered.
                        finish();
                        Log.i("PreferencesPutRequestAsync",
                                String.format("Status: %d Payload: %s", statusCode, payload));
                    }
                },
                this);

        // Only the device id and the radius are passed to the request, as strings in that order.
        preferencesRequest.execute(prefs.getUid(), String.valueOf(prefs.getIncidentRadius()));
    }

    private void showToast(String msg, int duration) {
        // Cancelling first keeps toasts from queueing, so the latest message appears at once.
        if (lastToast != null) {
            lastToast.cancel();
        }
        lastToast = Toast.makeText(getApplicationContext(),
                msg,
                duration);
        lastToast.show();
    }
}
