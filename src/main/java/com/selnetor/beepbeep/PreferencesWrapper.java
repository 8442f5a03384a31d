/*
 * Stores the app's settings, registration state and Twitter credentials in one private
 * SharedPreferences file, with a getter and setter pair for each key. Each setter opens a new
 * editor, writes one value and calls commit, which writes synchronously, so the value is on disk
 * when the setter returns. Getters read through the SharedPreferences instance fetched once in the
 * constructor and return a per-key default when the key is absent. The device identity is not
 * stored but worked out on each call from the telephony service or the Android id. The three
 * Twitter keys are written one at a time but cleared together by clearTwitterAuth.
 */
package com.selnetor.beepbeep;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class PreferencesWrapper {
    /**
     * Fetched once in the constructor by name, so every instance built from the same app's context
     * reads and writes the same "beepbeep" file.
     */
    SharedPreferences prefs;
    /**
     * Kept only for getUid, which needs a system service and the content resolver at call time.
     */
    Context _context;

    /**
     * These strings are the keys on disk; renaming one leaves earlier saved values unreachable,
     * and the getter then returns its default.
     */
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_REGISTERED = "registered";
    private static final String PROPERTY_SERVER_ID = "server_id";
    private static final String PROPERTY_ROAD_FILTER = "road_filter";
    private static final String PROPERTY_FUTURE_EVENTS = "future_events";
    private static final String PROPERTY_INCIDENT_RADIUS = "incident_radius";
    private static final String PROPERTY_PUSH_MINOR_INCIDENTS = "push_minor_incidents";
    private static final String PROPERTY_PUSH_ROADWORKS = "push_roadworks";
    private static final String PROPERTY_PUSH_MODERATE_INCIDENTS = "push_moderate_incidents";
    private static final String PROPERTY_PUSH_SEVERE_INCIDENTS = "push_severe_incidents";
    private static final String PROPERTY_TWITTER_OAUTH_TOKEN = "twitter_oauth_token";
    private static final String PROPERTY_TWITTER_OAUTH_SECRET = "twitter_oauth_secret";
    private static final String PROPERTY_TWITTER_OAUTH_SCREENNAME = "twitter_oauth_screenname";

    private static final String PROPERTY_SHOW_ROADWORKS = "show_roadworks";
    private static final String PROPERTY_ENABLE_NOTIFICATIONS = "enable_notifications";

    public PreferencesWrapper(Context context) {
        _context = context;
        prefs = getSharedPrefs(context);
    }

    public String getRegistrationId() {
        // Returns an empty string, not null, when nothing was ever saved, so callers can test
        // emptiness without a null check.
        return prefs.getString(PROPERTY_REG_ID, "");
    }

    public void setRegistrationId(String regid) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regid);
        // The boolean that commit returns is ignored, here and in every other setter, so a failed
        // write goes unreported.
        editor.commit();
    }

    public int getAppVersion() {
        // Integer.MIN_VALUE stands for "never saved": it differs from any positive version code,
        // so a comparison with the current version reports a change.
        return prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
    }

    public void setAppVersion(int  version_code) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PROPERTY_APP_VERSION, version_code);
        editor.commit();
    }

    /**
     * Nothing is cached or stored: the telephony service is queried on every call, and ANDROID_ID
     * is read only when it gives no device id.
     */
    public String getUid() {
        final TelephonyManager tm = (TelephonyManager)
                _context.getSystemService(Context.TELEPHONY_SERVICE);

        // Fall back to the Android id when the device id is unavailable
        final String tmDevice;
        if (tm.getDeviceId() != null) {
            tmDevice = tm.getDeviceId();
        }
        else {
            tmDevice = Settings.Secure.getString(
                    _context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return tmDevice;
    }

    public boolean registered() {
        // Defaults to false, so a fresh install reads as not registered until setRegistered(true)
        // is called.
        return prefs.getBoolean(PROPERTY_REGISTERED, false);
    }

    public void setRegistered(boolean registered) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PROPERTY_REGISTERED, registered);
        editor.commit();
    }

    public String getServerId() {
        return prefs.getString(PROPERTY_SERVER_ID, "");
    }

    public void setServerId(String serverId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_SERVER_ID, serverId);
        editor.commit();
    }

    private SharedPreferences getSharedPrefs(Context context) {
        // MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences("beepbeep", Context.MODE_PRIVATE);
    }

    public int getIncidentRadius() {
        // A radius of 70 applies until one is saved; the settings screen shows it on the seek bar
        // with the label "70 miles".
        return prefs.getInt(PROPERTY_INCIDENT_RADIUS, 70);
    }

    public void setIncidentRadius(int radius) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PROPERTY_INCIDENT_RADIUS, radius);
        editor.commit();
    }

    public boolean getPushMinorIncidents() {
        // Push defaults differ by type: minor incidents and roadworks are off until enabled, while
        // moderate and severe incidents are on.
        return prefs.getBoolean(PROPERTY_PUSH_MINOR_INCIDENTS, false);
    }

    public void setPushMinorIncidents(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PROPERTY_PUSH_MINOR_INCIDENTS, value);
        editor.commit();
    }

    public boolean getPushRoadworks() {
        return prefs.getBoolean(PROPERTY_PUSH_ROADWORKS, false);
    }

    public void setPushRoadworks(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PROPERTY_PUSH_ROADWORKS, value);
        editor.commit();
    }

    public boolean getPushModerateIncidents() {
        return prefs.getBoolean(PROPERTY_PUSH_MODERATE_INCIDENTS, true);
    }

    public void setPushModerateIncidents(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PROPERTY_PUSH_MODERATE_INCIDENTS, value);
        editor.commit();
    }

    public boolean getPushSevereIncidents() {
        return prefs.getBoolean(PROPERTY_PUSH_SEVERE_INCIDENTS, true);
    }

    public void setPushSevereIncidents(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PROPERTY_PUSH_SEVERE_INCIDENTS, value);
        editor.commit();
    }

    public String getRoadFilter() {
        return prefs.getString(PROPERTY_ROAD_FILTER, "");
    }

    public void setRoadFilter(String text) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_ROAD_FILTER, text);
        editor.commit();
    }

    public boolean getFutureEvents() {
        return prefs.getBoolean(PROPERTY_FUTURE_EVENTS, false);
    }

    public void setShowRoadworks(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PROPERTY_SHOW_ROADWORKS, value);
        editor.commit();
    }

    public boolean getShowRoadworks() {

        // Roadworks are shown by default, even though pushes for them default to off.
        return prefs.getBoolean(PROPERTY_SHOW_ROADWORKS, true);
    }

    public void setEnableNotifications(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PROPERTY_ENABLE_NOTIFICATIONS, value);
        editor.commit();
    }

    public boolean getEnableNotifications() {

        return prefs.getBoolean(PROPERTY_ENABLE_NOTIFICATIONS, true);
    }

    public void setFutureEvents(boolean checked) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PROPERTY_FUTURE_EVENTS, checked);
        editor.commit();
    }

    public void setTwitterOAuthToken(String token) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_TWITTER_OAUTH_TOKEN, token);
        editor.commit();
    }

    public void setTwitterOAuthSecret(String secret) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_TWITTER_OAUTH_SECRET, secret);
        editor.commit();
    }

    public String getTwitterOAuthToken() {
        // The Twitter getters default to null rather than an empty string, because callers treat
        // null as "no account authorised": Tweeter checks the token and the settings screen checks
        // the secret.
        return prefs.getString(PROPERTY_TWITTER_OAUTH_TOKEN, null);
    }

    public String getTwitterOAuthScreenName() {
        return prefs.getString(PROPERTY_TWITTER_OAUTH_SCREENNAME, null);
    }
    public void setTwitterOAuthScreenName(String screenName) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_TWITTER_OAUTH_SCREENNAME, screenName);
        editor.commit();
    }

    public String getTwitterOAuthSecret() {
        return prefs.getString(PROPERTY_TWITTER_OAUTH_SECRET, null);
    }

    /**
     * In SharedPreferences, putting null for a key removes it, so after this single commit all
     * three getters fall back to null together.
     */
    public void clearTwitterAuth() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_TWITTER_OAUTH_SECRET, null);
        editor.putString(PROPERTY_TWITTER_OAUTH_TOKEN, null);
        editor.putString(PROPERTY_TWITTER_OAUTH_SCREENNAME, null);
        editor.commit();
    }
}
