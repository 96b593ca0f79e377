/*
 * Checks that a posted row keeps its "* " mark across restarts, refreshes and a failed load, until
 * the purge item clears it. Also checks that the menu refreshes the list and opens settings.
 * Pointing WebServer at GOT, which holds no feed file, makes feed loads answer 404.
 */
package se.zendavan.eztv;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.ListActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import stub.WebServer;

public class MarksTest extends AppTest {
	@Test
	public void marksLastAcrossStartsUntilPurged() throws Exception {
		// Both post settings are needed before a tap posts. Row 1 is the first item, under the
		// date row 0.
		prefs("posturl", POST, "fieldname", "torrent");
		ActivityController<? extends Activity> controller = start(launcher());
		tap((ListActivity) controller.get(), 1);
		// Destroying the activity and starting a new one shows that the mark is kept outside the
		// activity instance.
		controller.pause().stop().destroy();

		controller = start(launcher());
		ListActivity eztv = (ListActivity) controller.get();
		assertEquals("* Show One S01E02", rows(eztv).get(1));

		click(eztv, R.id.purge);
		// Purge alone leaves the shown row starred; the star goes only once refresh reloads the
		// list.
		click(eztv, R.id.refresh);
		assertEquals("- Show One S01E02", rows(eztv).get(1));
		controller.pause().stop().destroy();

		// A fresh start after purge shows that the cleared marks stay cleared.
		eztv = (ListActivity) start(launcher()).get();
		assertEquals("- Show One S01E02", rows(eztv).get(1));
	}

	@Test
	public void marksLastThroughARefreshAndAFeedThatFailsToLoad() throws Exception {
		prefs("posturl", POST, "fieldname", "torrent");
		ActivityController<? extends Activity> controller = start(launcher());
		ListActivity eztv = (ListActivity) controller.get();
		tap(eztv, 1);
		click(eztv, R.id.refresh);
		assertEquals("* Show One S01E02", rows(eztv).get(1));

		// The refresh against GOT fails to load the feed. The mark must survive that failure and
		// the destroy that follows.
		WebServer.start(GOT);
		click(eztv, R.id.refresh);
		controller.pause().stop().destroy();
		// The feed folder is served again before the next start, so row 1 loads and its mark can
		// be checked.
		WebServer.start(FEEDS);
		assertEquals("* Show One S01E02", rows((ListActivity) start(launcher()).get()).get(1));
	}

	@Test
	public void menuRefreshesTheListAndOpensSettings() throws Exception {
		ListActivity eztv = (ListActivity) start(launcher()).get();

		WebServer.start(GOT);
		click(eztv, R.id.refresh);
		// A failed load leaves a single label row carrying the no-torrents text.
		assertEquals(Arrays.asList("# " + eztv.getString(R.string.list_no_torrents)), rows(eztv));

		click(eztv, R.id.settings);
		assertEquals(Preferences.class.getName(), started(eztv));
	}
}
