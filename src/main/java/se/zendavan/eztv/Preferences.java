/*
 * Shows the settings screen built from XML. The "magnetcheck" box decides whether a single edit
 * field reads and writes "posturl" or "postmagneturl", so separate post URLs are kept for file
 * uploads and magnet links. onCreate and the click listener both move the field to whichever key
 * matches the box, then reload its text from that key.
 */
package se.zendavan.eztv;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

public class Preferences extends PreferenceActivity implements Preference.OnPreferenceClickListener {

    private static final String TAG = "eztv_pref";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        addPreferencesFromResource(R.xml.preferences);
        Preference pref = findPreference("magnetcheck");
        pref.setOnPreferenceClickListener(this);

        // The layout is built with the "posturl" key, so it is re-keyed here, once per build,
        // whenever the magnet box is already checked.
        CheckBoxPreference magnetcheck = (CheckBoxPreference)pref;
        if (magnetcheck.isChecked()) {
            switchPostUrlPreference("posturl", "postmagneturl");
            Log.i(TAG, "pref change to postmagneturl");
        }
    }

    /**
     * Checked maps to "postmagneturl" and unchecked to "posturl". Returning false leaves the click
     * unconsumed.
     */
    public boolean onPreferenceClick(Preference preference) {
        Log.i(TAG, "pref clicked");
        CheckBoxPreference magnetcheck = (CheckBoxPreference)preference;
        if (magnetcheck.isChecked()) {
            switchPostUrlPreference("posturl", "postmagneturl");
            Log.i(TAG, "pref change to postmagneturl");
        } else {
            switchPostUrlPreference("postmagneturl", "posturl");
            Log.i(TAG, "pref change to posturl");
        }
        return false;
    }

    /**
     * The field is looked up by from, so from must be its current key. After re-keying, its text
     * comes from the stored value under to, or "" when nothing is stored there.
     */
    private void switchPostUrlPreference(String from, String to) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        EditTextPreference posturl = (EditTextPreference)findPreference(from);
        posturl.setKey(to);
        String preftext = prefs.getString(to, "");
        posturl.setText(preftext);
    }
}
