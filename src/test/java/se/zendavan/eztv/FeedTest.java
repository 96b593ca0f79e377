/*
 * Checks what the launcher's list shows for each feed setting: the RSS feed grouped under date
 * rows, the HTML page and its magnet-only mode, and a search term. Each test saves settings with
 * prefs, starts the launcher activity so its loading finishes, then compares the title and the
 * rows as rows() marks them.
 */
package se.zendavan.eztv;

import static org.junit.Assert.assertEquals;

import android.app.ListActivity;

import java.util.Arrays;

import org.junit.Test;

public class FeedTest extends AppTest {
	/**
	 * The expected title is the app name, a space, then the feed's header string; for a search,
	 * the term follows the header.
	 */
	private static void assertTitle(ListActivity eztv, String feed) {
		assertEquals(eztv.getString(R.string.app_name) + " " + feed, eztv.getTitle());
	}

	@Test
	public void launcherListsTheRssFeedUnderItsDates() throws Exception {
		ListActivity eztv = (ListActivity) start(launcher()).get();

		assertTitle(eztv, eztv.getString(R.string.hdr_feed));
		assertEquals(Arrays.asList("# 2016-03-06", "- Show One S01E02", "- Other Show S02E01",
				"# 2016-03-05", "- Show One S01E01"), rows(eztv));
	}

	@Test
	public void htmlFeedListsItsDateAndTorrentRowsAndInMagnetModeOnlyMagnets() throws Exception {
		prefs("htmlfeed", "true");
		ListActivity eztv = (ListActivity) start(launcher()).get();

		assertTitle(eztv, eztv.getString(R.string.hdr_htmlfeed));
		assertEquals(Arrays.asList("# 2016-03-05", "- Show One S01E02", "- Other Show S02E01"), rows(eztv));

		// prefs only adds keys, so htmlfeed stays true. This second start therefore reads the HTML
		// page in magnet mode and keeps only the Show One row under its date.
		prefs("magnetcheck", "true");
		eztv = (ListActivity) start(launcher()).get();
		assertEquals(Arrays.asList("# 2016-03-05", "- Show One S01E02"), rows(eztv));
	}

	@Test
	public void searchListsTheMatchingItemsAndAnEmptyTermTheFeed() throws Exception {
		// The term is saved with spaces around it, but the title shows "show one", so the term is
		// trimmed before use. The result has no date rows.
		prefs("feedcheck", "true", "feedsearch", " show one ");
		ListActivity eztv = (ListActivity) start(launcher()).get();

		assertTitle(eztv, eztv.getString(R.string.hdr_search) + "show one");
		assertEquals(Arrays.asList("- Show One S01E02", "- Show One S01E01"), rows(eztv));

		// A term of only spaces counts as empty. The title falls back to the feed header, and all
		// 5 rows return: two date rows and three items.
		prefs("feedsearch", " ");
		eztv = (ListActivity) start(launcher()).get();
		assertTitle(eztv, eztv.getString(R.string.hdr_feed));
		assertEquals(5, rows(eztv).size());
	}
}
