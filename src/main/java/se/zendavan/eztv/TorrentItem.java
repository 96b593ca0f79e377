package se.zendavan.eztv;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Torrent file information and storage
 * 
 */
class TorrentItem
{
	private static final String TAG = "eztv_ti";

	private static String m_feed_name = "feed";
	private static final String m_fetched_name = "fetched.txt";
	private static ArrayList<String> m_fetched_list = new ArrayList<String>(4);

	private ArrayAdapter<TorrentItem> m_parent;

	private String m_label;
	private Uri m_uri;
	private String m_guid;
	private boolean m_fetched;
	// True if file intended for local, temporary file
	private boolean m_cleanup;

	public static void readFetched(Context /* Eztv */ ctx, String feed_name)
	{
		// Whitespace, '+' and ':' each become '_', then one pass turns "__" into "_" (three in a
		// row still leave two). For example, "My Show: HD" becomes "my_show_hd" and the file
		// "my_show_hd_fetched.txt".
		m_feed_name = feed_name.replaceAll("[\\s+:]", "_").replace("__", "_").toLowerCase(Locale.US);
		String fileName = m_feed_name + "_" + m_fetched_name;
		Log.i(TAG, "Reading fetched info from file: " + fileName);

		// Reading a special file with guid's of files already
		// fetched. The list holds only what this feed's file holds.
		m_fetched_list.clear();

		BufferedReader reader = null;
		try
		{
			FileInputStream fis = ctx.openFileInput(fileName);
			reader = new BufferedReader(new InputStreamReader(fis));

			String line;
			while (null != (line = reader.readLine()))
			{
				m_fetched_list.add(line);
			}
			Log.i(TAG, "Fetched read done");
		}
		catch (FileNotFoundException ex)
		{
			// It's not an error if there is no file, probably first time ever.
			Log.e(TAG, "Fetched file not found, continuing without");
		}
		catch (IOException ex)
		{
			// Log but ignore/recover
			Log.e(TAG, "Fetched file read problem, continuing as is, len: " + m_fetched_list.size());
		}
		finally
		{
			if (null != reader)
				try
				{
					reader.close();
				}
				catch (Exception ex)
				{}
		}
	}

	public static void writeFetched(Context /* Eztv */ ctx, ArrayAdapter<TorrentItem> adapter)
	{
		// This uses the name from the last readFetched call, or "feed_fetched.txt" if there was
		// none.
		String fileName = m_feed_name + "_" + m_fetched_name;
		boolean found = false;
		int i_cnt = adapter.getCount();
		for (int i = 0; i < i_cnt; i++)
		{
			TorrentItem item = adapter.getItem(i);
			if (!item.isLabelOnly())
			{
				// At least 1 torrent row, otherwise nothing to write
				found = true;
				break;
			}

		}

		// With no torrent rows (a feed that failed or is still loading), an existing file is left
		// as it was, so its marks are not lost.
		if (!found)
		{
			Log.i(TAG, "No torrent rows, skip creating file: " + fileName);
			return;
		}

		// Write a special file with guid's of files which have been
		// fetched.
		BufferedWriter writer = null;
		try
		{
			// MODE_PRIVATE truncates the file, so only the guids of items in this adapter survive.
			FileOutputStream fos = ctx.openFileOutput(fileName, Eztv.MODE_PRIVATE);
			writer = new BufferedWriter(new OutputStreamWriter(fos));

			for (int i = 0; i < i_cnt; i++)
			{
				TorrentItem item = adapter.getItem(i);
				if (item.isFetched())
				{
					writer.write(item.getGuid());
					writer.newLine();
				}
			}
		}
		catch (FileNotFoundException ex)
		{
			// Log but ignore, the fetched info is simply not saved
			Log.e(TAG, "Failed to open fetched file for writing");
		}
		catch (IOException ex)
		{
			// Log but ignore
			Log.e(TAG, "Fetched file write problem, continuing as is");
		}
		finally
		{
			if (null != writer)
				try
				{
					writer.close();
				}
				catch (Exception ex)
				{}
		}
	}

	public TorrentItem(Uri uri, boolean cleanup)
	{
		this(null, null, uri, null, cleanup);
		// Check if file intended for local/tmp cleanup
		if (cleanup)
			m_cleanup = "file".equals(uri.getScheme());
	}

	public TorrentItem(ArrayAdapter<TorrentItem> parent, String label)
	{
		this(parent, label, null, null, false);
	}

	public TorrentItem(ArrayAdapter<TorrentItem> parent, String label, Uri uri, String guid)
	{
		this(parent, label, uri, guid, false);
	}

	public TorrentItem(ArrayAdapter<TorrentItem> parent, String label, Uri uri, String guid, boolean cleanup)
	{
		m_parent = parent;
		m_label = label;
		m_uri = uri;
		m_guid = guid;
		m_fetched = false; // By default
		m_cleanup = cleanup;

		// If this exists in fetched files, set it
		if ((null != guid) && m_fetched_list.contains(guid))
		{
			m_fetched = true;
		}
	}

	/**
	 * Label-only items have no URI, so the URL and filename getters cannot be used on them.
	 */
	public boolean isLabelOnly()
	{
		return m_uri == null;
	}

	public String getLabel()
	{
		return toString();
	}

	public String toString()
	{
		return m_label;
	}

	public String getFilename()
	{
		String fname;
		String u_str = getUrl();
		if ("content".equals(m_uri.getScheme()))
		{
			// This is a temp torrent file from a browser/app.
			// Use URL, append timestamp.
			SimpleDateFormat sdf = new SimpleDateFormat("_yyyyMMdd_kkmmss", Locale.US);
			fname = "content_downloads_" + u_str.substring(u_str.lastIndexOf('/') + 1) + sdf.format(new Date());
		}
		else if (u_str.indexOf("bt-chat") >= 0)
		{
			String startStr = "?id=";
			// If "?id=" is absent, indexOf gives -1 and idx becomes 3, so the name takes the URL
			// from its fourth character.
			int idx = u_str.indexOf(startStr) + startStr.length();
			fname = "bt-chat.id-" + u_str.substring(idx);
		}
		else
		{
			// Standard http/ftp
			fname = u_str.substring(u_str.lastIndexOf('/') + 1);
		}

		if (fname.endsWith(".torrent") == false)
		{
			fname = fname + ".torrent";
		}

		return fname;
	}

	public String getLocalFilename()
	{
		String fullName = getUrl();
		if (fullName.startsWith("file:///"))
		{
			// Remove "file://" scheme, keeping the absolute path
			fullName = fullName.substring(7);
		}
		return fullName;
	}

	public String getUrl()
	{
		return m_uri.toString();
	}

	public Uri getUri()
	{
		return m_uri;
	}

	/**
	 * Cleans up by deleting the local temp file in case it was a local file.
	 */
	public void cleanup()
	{
		String fn = getLocalFilename();
		Log.i(TAG, "ti cleanup for url: " + getUrl() + ", cleanup: " + m_cleanup);

		if (m_cleanup)
		{
			File f = new File(fn);
			if (f.exists())
			{
				Log.i(TAG, "file exists, and will be deleted: " + fn);
				f.delete();
			}
		}
	}

	public String getGuid()
	{
		return m_guid;
	}

	public boolean isFetched()
	{
		return m_fetched;
	}

	public void setFetched()
	{
		m_fetched = true;
		if (null != m_parent)
			m_parent.notifyDataSetChanged();
	}

	public void clearFetched()
	{
		m_fetched = false;
		if (null != m_parent)
			m_parent.notifyDataSetChanged();
	}
}
