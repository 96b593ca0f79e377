/*
 * Checks the settings screen: every key it holds, the magnet check box swapping the torrent post
 * URL field for the magnet one, and that a resume with the box checked still shows the magnet
 * field's saved text. Preferences is started by class through start(), which resolves the intent
 * through the manifest.
 */
package se.zendavan.eztv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class PreferencesTest extends AppTest {
	private static ActivityController<? extends Activity> preferences() throws Exception {
		return start(new Intent(RuntimeEnvironment.getApplication(), Preferences.class));
	}

	@Test
	public void settingsScreenShowsEverySetting() throws Exception {
		PreferenceActivity prefs = (PreferenceActivity) preferences().get();

		// postmagneturl is not listed, because with magnetcheck unset the screen holds posturl in
		// its place.
		for (String key : new String[] { "htmlfeed", "magnetcheck", "feedcheck", "feedsearch", "posturl", "fieldname", "cleanup" })
			assertNotNull(key, prefs.findPreference(key));
	}

	@Test
	public void magnetBoxSwitchesThePostUrlField() throws Exception {
		PreferenceActivity prefs = (PreferenceActivity) preferences().get();
		Preference magnetcheck = prefs.findPreference("magnetcheck");

		// Each click toggles the box, and the screen then holds exactly one of the two URL fields.
		magnetcheck.performClick(prefs.getPreferenceScreen());
		assertNull(prefs.findPreference("posturl"));
		assertNotNull(prefs.findPreference("postmagneturl"));

		magnetcheck.performClick(prefs.getPreferenceScreen());
		assertNull(prefs.findPreference("postmagneturl"));
		assertNotNull(prefs.findPreference("posturl"));
	}

	@Test
	public void resumingAgainWithTheMagnetBoxCheckedStillEditsThePostMagnetUrl() throws Exception {
		prefs("magnetcheck", "true", "posturl", "http://torrent/", "postmagneturl", "http://magnet/");
		ActivityController<? extends Activity> controller = preferences();

		controller.pause().resume();
		PreferenceActivity prefs = (PreferenceActivity) controller.get();
		assertEquals("http://magnet/", ((EditTextPreference) prefs.findPreference("postmagneturl")).getText());
	}
}
