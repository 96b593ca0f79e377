/*
 * Main list screen of the app, which either posts one torrent or magnet link handed to it or shows
 * a feed of torrents. A VIEW intent with data reads the post settings from shared preferences and
 * starts a FetchTorrentTask for that one link. Any other intent runs list mode: onResume picks the
 * feed from preferences and, when it has changed, builds a fresh EztvAdapter that FetchFeedTask
 * fills, while taps on rows post the item. Fetched marks are written on pause and on refresh, and
 * m_main_intent decides which mode onResume and onPause follow.
 */
package se.zendavan.eztv;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

public class Eztv extends ListActivity {
	private final static String TAG = "eztv";
	private final static String m_eztv_feed_baseurl   = "http://www.ezrss.it/feed/";
	private final static String m_eztv_feed_html_baseurl   = "https://eztv.ag/sort/100/";
	private final static String m_eztv_search_baseurl = "http://www.ezrss.it/search/index.php?simple&mode=rss&show_name=";
	/**
	 * m_feed_url, m_feed_name and m_magnet hold the feed last loaded; the empty URL differs from
	 * every feed URL chosen in onResume, so the first onResume in list mode always loads.
	 */
	private String m_feed_url = "";
	private String m_feed_name = "";
	private boolean m_magnet = false;
	/**
	 * True only in list mode; a VIEW intent leaves it false, which makes onResume finish the
	 * activity and onPause skip writing marks.
	 */
	private boolean m_main_intent = false;
	/**
	 * Set by the refresh menu item to force onResume to reload even when the feed settings are
	 * unchanged.
	 */
	private boolean m_refresh = false;
	/**
	 * Null until onResume first loads a feed in list mode, and replaced by a new adapter on each
	 * reload.
	 */
	private ArrayAdapter<TorrentItem> m_adapter = null;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.i(TAG, "onCreate");

		m_main_intent = false;

		String act = getIntent().getAction();
		Uri uri = getIntent().getData();

		// A VIEW intent with data posts that one link and shows no list; the activity then
		// finishes in onResume, whether the post started or the settings screen opened.
		if (act.equals(Intent.ACTION_VIEW) && uri != null) {
			Log.i(TAG, "VIEW intent, uri: " + uri);

			SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(Eztv.this);
			String posturl = prefs.getString("posturl", "");
			String postmagneturl = prefs.getString("postmagneturl", "");
			String fieldname = prefs.getString("fieldname", "");
			boolean cleanup = prefs.getBoolean("cleanup", true);
			boolean magnet = false;

			Log.i(TAG, "Prefs");
			Log.i(TAG, "  Post URL: " + posturl);
			Log.i(TAG, "  Post Mgt: " + postmagneturl);
			Log.i(TAG, "  field: " + fieldname + " cleanup: " + cleanup);

			// Links with the magnet scheme go to the magnet post URL, so for them only that URL
			// and the field name must be set.
			if ("magnet".equals(uri.getScheme())) {
				posturl = postmagneturl;
				magnet = true;
			}

			Log.i(TAG, "  Updated Post URL: " + posturl);

			// Posting needs both the target URL and the form field name; if either is blank, the
			// settings screen opens instead.
			if (posturl.isEmpty() || fieldname.isEmpty()) {
				Toast.makeText(getApplicationContext(), getString(R.string.toa_settings_needed), Toast.LENGTH_LONG).show();
				Intent settings = new Intent(getBaseContext(), Preferences.class);
				startActivity(settings);
			} else {
				TorrentItem ti = new TorrentItem(uri, cleanup);
				Toast.makeText(getApplicationContext(),
						getString(magnet ? R.string.toa_post_magnet : R.string.toa_post_torrent), Toast.LENGTH_SHORT).show();
				new FetchTorrentTask(getApplicationContext(), posturl, fieldname).execute(ti);
			}
		} else {
			Log.i(TAG, "MAIN intent");
			m_main_intent = true;

			ListView lv = getListView();
			lv.setTextFilterEnabled(true);
			// Each tap reads the settings again, so changes made in the settings screen apply
			// without a reload.
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					SharedPreferences prefs = 
						PreferenceManager.getDefaultSharedPreferences(Eztv.this.getBaseContext());
					String posturl = prefs.getString("posturl", "");
					String postmagneturl = prefs.getString("postmagneturl", "");
					String fieldname = prefs.getString("fieldname", "");
					boolean magnet = prefs.getBoolean("magnetcheck", false);

					Log.i(TAG, "Prefs");
					Log.i(TAG, "  Post URL: " + posturl);
					Log.i(TAG, "  Post Mgt: " + postmagneturl);
					Log.i(TAG, "  field: " + fieldname);
					Log.i(TAG, "  magnet: " + magnet);

					// Here the magnet preference, not the scheme of the item's link, picks the
					// post URL.
					if (magnet) {
						posturl = postmagneturl;
					}

					Log.i(TAG, "  Updated Post URL: " + posturl);

					if (posturl.isEmpty() || fieldname.isEmpty()) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.toa_settings_needed), Toast.LENGTH_LONG).show();
						Intent settings = new Intent(getBaseContext(), Preferences.class);
						startActivity(settings);
					} else {
						TorrentItem ti = (TorrentItem)parent.getItemAtPosition(pos);

						// Date label rows have no link, so taps on them do nothing.
						if (!ti.isLabelOnly()) {
							if (!ti.isFetched()) {
								Toast.makeText(getApplicationContext(),
										getString(magnet ? R.string.toa_post_magnet : R.string.toa_fetch_torrent), Toast.LENGTH_SHORT).show();
								// The item is marked before the task runs, so a second tap while
								// it posts reports it as already fetched instead of posting twice.
								ti.setFetched();
								new FetchTorrentTask(getApplicationContext(), posturl, fieldname).execute(ti);
							} else {
								Toast.makeText(getApplicationContext(),
										getString(R.string.toa_already_fetched), Toast.LENGTH_LONG).show();
							}
						}
					}
				}			
			});			
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.i(TAG, "onResume");

		// Only list mode shows a feed; in VIEW mode the post was already started in onCreate, so
		// the activity just closes.
		if (m_main_intent) {
			String feed_name = getString(R.string.hdr_feed);
			String feed_url = m_eztv_feed_baseurl;

			SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			boolean htmlfeed = prefs.getBoolean("htmlfeed",false);
			boolean feedcheck = prefs.getBoolean("feedcheck", false);
			boolean magnet = prefs.getBoolean("magnetcheck", false);

			// The HTML page setting takes priority over the search setting.
			if (htmlfeed)
			{
				feed_name = getString(R.string.hdr_htmlfeed);
				feed_url = m_eztv_feed_html_baseurl;

			}
			else
			{
				String feedsearch = prefs.getString("feedsearch", "").trim();

				if (feedcheck) {
					Log.i(TAG, "Pref set to search");

					// A blank search term falls back to the plain feed; clearing feedcheck also
					// makes the toast and FetchFeedTask treat it as the plain feed.
					if (feedsearch.isEmpty()) {
						Log.i(TAG, "Pref search empty");
						feedcheck = false;
					} else {
						feed_name = getString(R.string.hdr_search) + feedsearch;
						// The term is URL-encoded, e.g. "foo & bar" becomes
						// "...show_name=foo%20%26%20bar".
						feed_url = m_eztv_search_baseurl + Uri.encode(feedsearch);
					}
				}

				if (!feedcheck) {
					feed_name = getString(R.string.hdr_feed);
					feed_url = m_eztv_feed_baseurl;
				}
			}
			/*
			 * Did the feed change?
			 */
			Log.i(TAG, "Pref handled feedname: " + feed_name + ", refresh: " + m_refresh);
			// The list is rebuilt only after a refresh request or a change of feed name, URL or
			// magnet setting; returning from another screen with the same settings keeps the
			// current list and its marks.
			if (m_refresh || !m_feed_name.equals(feed_name) 
					|| !m_feed_url.equals(feed_url)
					|| m_magnet != magnet) {
				m_refresh = false;
				m_feed_name = feed_name;
				m_feed_url = feed_url;
				m_magnet = magnet;

				setTitle(getString(R.string.app_name) + " " + m_feed_name);
				// Fetched marks are read, keyed by the new feed name, before the task creates the
				// feed's items.
				TorrentItem.readFetched(this, m_feed_name);

				
				String toast = getString(R.string.toa_fetching_rss_feed);
				if (htmlfeed)
					toast = getString(R.string.toa_fetching_html_feed);
				else if (feedcheck)
					toast = getString(R.string.toa_fetching_rss_search);
				
				Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();

				/*
				 * At this stage, just prepare the adapter and the async
				 * The actual fetching and parsing takes place in the async task
				 */
				m_adapter = new EztvAdapter(this);
				setListAdapter(m_adapter);

				// The task gets the adapter it fills, plus the flags that choose its parser and
				// whether magnet or torrent links are kept.
				new FetchFeedTask(this, m_adapter, htmlfeed, feedcheck, magnet).execute(m_feed_url);
			}
		} else {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		Log.i(TAG, "onPause");

		if (m_main_intent) {
			// m_adapter is only set in list mode, so marks are written only there.
			TorrentItem.writeFetched(this, m_adapter);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
		case R.id.settings:
			Intent settings = new Intent(getBaseContext(), Preferences.class);
			startActivity(settings);
			break;

		case R.id.refresh:
			// The reload reads the marks back from the file, so those made since the last pause
			// are written first.
			TorrentItem.writeFetched(this, m_adapter);
			// onResume is called directly with the flag set, so it passes the change check and
			// reloads the current feed.
			m_refresh = true;
			onResume();
			break;

		case R.id.purge:
			Log.i(TAG,"Options purge clicked");
			int count = m_adapter.getCount();

			// Clears the mark on each fetched item now in the list, so it can be posted again.
			for (int i = 0; i < count; i++) {
				TorrentItem ti = m_adapter.getItem(i);

				if (ti.isFetched()) {
					Log.i(TAG,"Clearing fetch for label: " + ti.getLabel());
					ti.clearFetched();
				}
			}
			break;

		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

}
