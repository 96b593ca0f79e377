package se.zendavan.eztv;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PreferencesTest extends AppTest {
	@Test
	public void settingsScreenShowsEverySetting() throws Exception {
		PreferenceActivity prefs = (PreferenceActivity) start(
				new Intent(RuntimeEnvironment.getApplication(), Preferences.class)).get();

		for (String key : new String[] { "htmlfeed", "magnetcheck", "feedcheck", "feedsearch", "posturl", "fieldname", "cleanup" })
			assertNotNull(key, prefs.findPreference(key));
	}
}
