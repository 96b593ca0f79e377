/*
 * Checks what a tap or an open-with VIEW intent posts, and the toast each outcome shows. WebServer
 * stores a posted multipart part as GOT/<field>/<filename> and a URL-encoded field as the file
 * GOT/<field> holding its value. The tests read those paths back to see what arrived.
 */
package se.zendavan.eztv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PostTest extends AppTest {
	/**
	 * The torrent file served from the feed folder; tapping row 1 posts it under the name
	 * one.torrent.
	 */
	private static final File TORRENT = new File(FEEDS, "t/one.torrent");

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private static void assertToast(Activity activity, int id) {
		assertEquals(activity.getString(id), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapPostsTheTorrentOnceAndDateRowsDoNothing() throws Exception {
		prefs("posturl", POST, "fieldname", "torrent");
		ListActivity eztv = (ListActivity) start(launcher()).get();
		// The count is taken first so the tap on date row 0 can be shown to raise no toast.
		int toasts = ShadowToast.shownToastCount();

		tap(eztv, 0);
		assertEquals(toasts, ShadowToast.shownToastCount());

		tap(eztv, 1);
		assertArrayEquals(Files.readAllBytes(TORRENT.toPath()), Files.readAllBytes(new File(GOT, "torrent/one.torrent").toPath()));
		assertToast(eztv, R.string.toa_done);
		assertEquals("* Show One S01E02", rows(eztv).get(1));

		// A second tap on a marked row only shows the already-fetched toast.
		tap(eztv, 1);
		assertToast(eztv, R.string.toa_already_fetched);
	}

	@Test
	public void tapWithoutPostSettingsOpensPreferences() throws Exception {
		// With fieldname unset, the tap shows the settings toast, opens Preferences and posts
		// nothing, so GOT stays empty.
		prefs("posturl", POST);
		ListActivity eztv = (ListActivity) start(launcher()).get();

		tap(eztv, 1);
		assertToast(eztv, R.string.toa_settings_needed);
		assertEquals(Preferences.class.getName(), started(eztv));
		assertEquals(0, GOT.list().length);
	}

	@Test
	public void tapInMagnetModePostsTheMagnetToThePostMagnetUrl() throws Exception {
		prefs("htmlfeed", "true", "magnetcheck", "true", "postmagneturl", POST, "fieldname", "torrent");
		ListActivity eztv = (ListActivity) start(launcher()).get();

		tap(eztv, 1);
		// In magnet mode the magnet URI goes as a URL-encoded field named torrent, so WebServer
		// writes it to the file GOT/torrent.
		assertEquals("magnet:?xt=urn:btih:102", read(new File(GOT, "torrent")));
	}

	@Test
	public void openWithPostsTheFileOrMagnetAndFinishes() throws Exception {
		// The folder must exist, because WebServer stores a POST only when its path is a folder
		// and otherwise answers 404.
		new File(GOT, "magnets").mkdir();
		prefs("posturl", POST, "postmagneturl", POST + "magnets/", "fieldname", "torrent");
		File download = File.createTempFile("download", ".torrent");
		// The post works on a temp copy because the activity deletes the file it posts, as the
		// assertFalse below shows.
		Files.copy(TORRENT.toPath(), download.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);

		Activity eztv = start(view("file://" + download)).get();
		assertTrue(eztv.isFinishing());
		assertEquals(read(TORRENT), read(new File(GOT, "torrent/" + download.getName())));
		assertFalse(download.exists());

		// view() gives a magnet URI no MIME type. It posts to postmagneturl, here GOT/magnets/.
		start(view("magnet:?xt=urn:btih:9"));
		assertEquals("magnet:?xt=urn:btih:9", read(new File(GOT, "magnets/torrent")));
	}

	@Test
	public void failedPostsShowWhyAndClearTheMark() throws Exception {
		// WebServer has no nowhere folder, so the post gets 404. The toast appends that status
		// code in parentheses, and the row stays unmarked.
		prefs("posturl", "http://127.0.0.1/nowhere/", "fieldname", "torrent");
		ListActivity eztv = (ListActivity) start(launcher()).get();

		tap(eztv, 1);
		assertEquals(eztv.getString(R.string.toa_failed) + " (404)", ShadowToast.getTextOfLatestToast());
		assertEquals("- Show One S01E02", rows(eztv).get(1));

		// A URL with no scheme gives the malformed-URL toast instead.
		prefs("posturl", "nowhere");
		tap(eztv, 1);
		assertToast(eztv, R.string.toa_malformed_url);

		prefs("posturl", POST);
		// With a working URL, row 2 (Other Show S02E01) gives the no-data toast.
		tap(eztv, 2);
		assertToast(eztv, R.string.toa_no_data);
	}
}
