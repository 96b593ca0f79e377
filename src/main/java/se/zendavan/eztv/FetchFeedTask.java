/*
 * Background task that downloads a feed page, cuts it into TorrentItems by plain string searches
 * for fixed markers, and hands them to the list adapter. doInBackground fetches the whole body
 * with fetch and runs either the HTML row parser or the RSS item parser, collecting items in
 * m_array. onPostExecute then adds them to the adapter in order on the UI thread. Date label items
 * are mixed in among torrent items, but the returned count covers only torrent items. The
 * constructor flags pick the parser, suppress RSS date labels for searches, and choose magnet or
 * torrent links for HTML rows.
 */
package se.zendavan.eztv;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

class FetchFeedTask extends AsyncTask<String, Void, Integer> {
	private static final String TAG = "eztv_feedtask";
	private static final String m_rss_item_beg   = "<item>";
	private static final String m_rss_title_beg  = "<title><![CDATA[";
	private static final String m_rss_title_end  = "]]></title>";
	private static final String m_rss_url_beg    = "<link>";
	private static final String m_rss_url_end    = "</link>";
	private static final String m_rss_date_beg   = "<pubDate>";
	private static final String m_rss_date_end   = "</pubDate>";
	private static final String m_rss_guid_beg   = "<guid>";
	private static final String m_rss_guid_end   = "</guid>";
	private static final String m_html_global_beg   = "<h1 ";
	private static final String m_html_item_beg   = "<tr ";
	private static final String m_html_item_end   = "</tr>";
	private static final String m_html_date_beg   = "Added on: <b>";
	private static final String m_html_date_end   = "</b>";
	private static final String m_html_title_beg   = "class=\"epinfo\">";
	private static final String m_html_title_end   = "</a>";
	private static final String m_html_href_beg   = "<a href=\"";
	private static final String m_html_href_end   = "</a>";
	private Context m_context;
	private ArrayList<TorrentItem> m_array;
	private ArrayAdapter<TorrentItem> m_adapter;
	boolean m_htmlfeed = false;
	boolean m_searchfeed = false;
	boolean m_magnet = false;
	
	public FetchFeedTask(Context context, ArrayAdapter<TorrentItem> adapter,
			boolean htmlfeed, boolean searchfeed, boolean magnet) {
		m_context = context;
		m_adapter = adapter;
		m_array = new ArrayList<TorrentItem>(32);
		m_htmlfeed = htmlfeed;
		m_searchfeed = searchfeed;
		m_magnet = magnet;
	}

	/**
	 * Reads the whole resource at uri into memory, content URIs through the ContentResolver and
	 * anything else through URLConnection. Any exception is logged and yields an empty array, so
	 * callers see a failure the same way as an empty body; the stream is closed either way.
	 */
	public static byte[] fetch(Context context, Uri uri) {
		InputStream input = null;

		try {
			if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
				input = context.getContentResolver().openInputStream(uri);
			} else {
				String urlname = uri.toString();

				// URLs containing this text get an extra query parameter appended; the appended
				// text begins with '&', so it expects the URL to already have a query.
				if (urlname.indexOf("bt-chat") >= 0)
					urlname += "&type=torrent"; 

				URL url = new URL(urlname);
				URLConnection urlConnection = url.openConnection();
				input = urlConnection.getInputStream();
			}

			ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);

			byte[] buf = new byte[1024];
			int n = 0;

			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while ((n = input.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}

			return bos.toByteArray();
		} catch (Exception e) {
			Log.e(TAG, "Fetch e: " + e);
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (Exception e) {

			}
		}

		return new byte[0];
	}

	@Override
	protected Integer doInBackground(String... urls) {
		String urlname = urls[0];

		// The bytes are decoded with the platform default charset.
		String response = new String(fetch(m_context, Uri.parse(urlname)));
		int response_length = response.length();

		Log.i(TAG, "Fetched: " + urlname + " size: " + response.length());
		// An empty body, including a failed fetch, gives a single label item saying there are no
		// torrents and a count of 0.
		if (response_length == 0) {
			m_array.add(new TorrentItem(m_adapter, m_context.getString(R.string.list_no_torrents)));
			return 0;
		}

		int cnt = 0;
		int pos = 0;
		int end = 0;
		String guid = null;
		String date = null;
				
		if (m_htmlfeed) { // Parse HTML version of RSS page...
			Log.i(TAG, "HTML feed");
			String magnet = null;
			SimpleDateFormat sdf_from = new SimpleDateFormat("dd, MMMM, yyyy", Locale.US);
			SimpleDateFormat sdf_to = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			
			// Parsing starts at the first '<h1 ' marker; if the page has none, pos is -1, the loop
			// never runs and the list stays empty.
			pos = response.indexOf(m_html_global_beg, pos);
			Log.i(TAG, "HTML begin marker found at " + pos);
			
			while (pos >= 0 && pos < response_length) {
				String title = null;
				String url = null;

				Log.i(TAG, "Parsing at " + pos + " of " + response_length);
			
				pos = response.indexOf(m_html_item_beg,pos);
	
				if (pos < 0) break;
				
				// A row runs from '<tr ' to the next '</tr>'; if no '</tr>' follows, itemend is
				// -1, and moving pos there at the end of the pass stops the loop.
				int itemend = response.indexOf(m_html_item_end,pos);
				int itemdate = response.indexOf(m_html_date_beg,pos);
				
				// A date marker before the row end makes this a date header row; its text is
				// converted from the 'dd, MMMM, yyyy' pattern to 'yyyy-MM-dd' and added as a label
				// item, while text that fails to parse adds nothing.
				if (itemdate >= 0 && itemdate < itemend) { //Is this a date-only head line row?
					pos = response.indexOf(m_html_date_beg,pos);
					if (pos < 0) break;
					pos += m_html_date_beg.length();
					end = response.indexOf(m_html_date_end,pos);
					if (pos > 0 && end > pos) {
						date = response.substring(pos, end);
	
						try {
							// Reformat to yyyy-mm-dd
							String datestr = sdf_to.format(sdf_from.parse(date));
							Log.i(TAG, "Normalized date str: " + datestr);
							m_array.add(new TorrentItem(m_adapter, datestr));
						} catch (ParseException pe) {
							Log.e(TAG, "Failed to parse: " + date);
						}
	
						pos = end;
					}
				} else { //No, probably a torrent row, parse links
					guid = null;
					magnet = null;
					//Process all links in this row
					while (pos >= 0 && pos < itemend) {
						
						// Each anchor is taken from just after '<a href="' up to '</a>', so href
						// holds the link, its closing quote, the remaining attributes and the link
						// text.
						pos = response.indexOf(m_html_href_beg,pos);
						if (pos < 0 || pos >= itemend) break;
						pos += m_html_href_beg.length();
						end = response.indexOf(m_html_href_end,pos);
						if (pos > 0 && end > pos) {
							String href = response.substring(pos, end);
							//Title and GUID
							if (href.indexOf(m_html_title_beg) > 0) {
								int title_pos = href.indexOf(m_html_title_beg);
								title_pos += m_html_title_beg.length();
								title = href.substring(title_pos);
								
								int guid_beg = href.indexOf("/ep/")+4;
								int guid_end = href.indexOf("/",guid_beg);
								guid = href.substring(guid_beg, guid_end);
								Log.i(TAG, "Found title: " + title + "; guid: " + guid);
							}
							//Torrent file url
							else if (href.indexOf("class=\"download_") > 0) {
								// The link is the text up to the first quote, which closes the
								// href value.
								int quote = href.indexOf("\"");
								url = href.substring(0, quote);
								Log.i(TAG, "Found torrent: " + url);
							}
							//Magnet URL
							else if (href.indexOf("class=\"magnet\"") > 0) {
								int quote = href.indexOf("\"");
								magnet = href.substring(0, quote);
								Log.i(TAG, "Found magnet: " + magnet);
							}
						}
						pos = end;
					}
					
					// A row yields an item only if it has a title and, in magnet mode, a magnet
					// link, or otherwise a torrent link; rows missing the needed link are logged
					// and skipped.
					if (title != null) {
						if (m_magnet) {
							if (magnet != null) {
								cnt++;
								m_array.add(new TorrentItem(m_adapter, title, Uri.parse(magnet), guid));
							} else {
								Log.i(TAG, "No magnet found in magnet mode for title: " + title);
							}
						} else if (url != null) {
							cnt++;
							m_array.add(new TorrentItem(m_adapter, title, Uri.parse(url), guid));
						} else
							Log.i(TAG, "No url found in url mode for title: " + title);
					}
				}
				// Continue after the end of this row
				pos = itemend;
			}
			
		} else { // Parse RSS version of RSS page...
			 Log.i(TAG, "RSS feed");
		
			// pubDate text in the day-name, day, month, year, time and zone pattern is reformatted
			// as 'yyyy-MM-dd' in the EST zone, so day boundaries for the labels follow that zone.
			SimpleDateFormat sdf_from = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss ZZZZ", Locale.US);
			SimpleDateFormat sdf_to = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			sdf_to.setTimeZone(TimeZone.getTimeZone("EST"));
	
			String datelabel = "";
	
			// Each pass looks for '<item>' and then, in order, the title, link, pubDate and guid
			// markers; if any of these is missing, the whole loop stops and later items are not
			// read.
			while (pos >= 0 && pos < response_length) {
				String title = null;
				String url = null;
				date = null;
	
				Log.i(TAG, "Parsing at " + pos + " of " + response_length);
	
				pos = response.indexOf(m_rss_item_beg,pos);
	
				if (pos < 0) break;
				pos = response.indexOf(m_rss_title_beg,pos);
				if (pos < 0) break;
				pos += m_rss_title_beg.length();
				end = response.indexOf(m_rss_title_end,pos);
				if (pos > 0 && end > pos) {
					title = response.substring(pos, end);
					pos = end;
				}
				pos = response.indexOf(m_rss_url_beg,pos);
				if (pos < 0) break;
				pos += m_rss_url_beg.length();
				end = response.indexOf(m_rss_url_end, end);
				if (pos > 0 && end > pos) {
					url = response.substring(pos, end);
					pos = end;
				}
				pos = response.indexOf(m_rss_date_beg,pos);
				if (pos < 0) break;
				pos += m_rss_date_beg.length();
				end = response.indexOf(m_rss_date_end, end);
				if (pos > 0 && end > pos) {
					date = response.substring(pos, end);
					pos = end;
				}
				pos = response.indexOf(m_rss_guid_beg,pos);
				if (pos < 0) break;
				pos += m_rss_guid_beg.length();
				end = response.indexOf(m_rss_guid_end, end);
				if (pos > 0 && end > pos) {
					guid = response.substring(pos, end);
					pos = end;
	
					// Same guid extraction as for HTML rows: the segment between '/ep/' and the
					// next '/'.
					int guid_beg = guid.indexOf("/ep/")+4;
					int guid_end = guid.indexOf("/",guid_beg);
					guid = guid.substring(guid_beg, guid_end);
				}
				//Find the date marker row if there is one, but skip if there is a search
				if (date != null && !m_searchfeed) {
					try {
						String datestr = sdf_to.format(sdf_from.parse(date));
						Log.i(TAG, "Normalized date str: " + datestr);
						if (!datelabel.equals(datestr)) {
							m_array.add(new TorrentItem(m_adapter, datestr));
							datelabel = datestr;
						}
					} catch (ParseException pe) {
						Log.e(TAG, "Failed to parse: " + date);
					}
				}
				// Items lacking a title or link are skipped, and only added torrent items raise
				// the count.
				if (title != null && url != null) {
					cnt++;
					m_array.add(new TorrentItem(m_adapter, title, Uri.parse(url), guid));
				}
			}
		}
			
		return cnt;
	}

	@Override
	protected void onPostExecute(Integer count) {
		Log.i(TAG, "Task done, count: " + count);
		if (count == 0) { //Successful fetch but no torrents => bad search, likely?
			
		}

		for (TorrentItem ti : m_array) {
			m_adapter.add(ti);
		}
	}
}
