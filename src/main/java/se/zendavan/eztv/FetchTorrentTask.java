/*
 * Sends one torrent item to a configured HTTP endpoint off the UI thread, then reports the outcome
 * on the UI thread. A magnet link is posted as a single url-encoded form field. Any other URI is
 * first downloaded through FetchFeedTask.fetch and then uploaded as a multipart file part. Both
 * posting paths return 0 for HTTP 200 or 303, a negative local error code, or any other HTTP
 * status unchanged. onPostExecute turns that number into a toast and calls cleanup or clearFetched
 * on the item held in m_ti.
 */
package se.zendavan.eztv;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

class FetchTorrentTask extends AsyncTask<TorrentItem, Void, Integer> {
    /**
     * The same boundary goes into the Content-Type header and into every delimiter line of the
     * body, so both places must use this one value.
     */
    private static final String m_boundary = "*****"; 
    private static final String m_line_end = "\r\n"; 
    private static final String m_two_hyphens = "--"; 
    
    /**
     * These are negative so they cannot clash with the HTTP status codes that are passed through
     * as results. E_GENERAL remains when an unexpected exception is caught.
     */
    private static final int E_GENERAL = -1;
    private static final int E_MALFORMED_URL = -2;
    private static final int E_NO_CONN = -3;
    private static final int E_BAD_CONN = -4;
    private static final int E_NO_DATA = -5;
    private static final int E_MAGNET_ENC = -6;
    
    private static final String TAG = "eztv_torrenttask";

    private Context m_context;
    private String m_posturl;
    private String m_fieldname;
    /**
     * This is set in doInBackground and read later in onPostExecute.
     */
    private TorrentItem m_ti = null;
    
    public FetchTorrentTask(Context context, String posturl, String fieldname) {
        m_context = context;
        m_posturl = posturl;
        m_fieldname = fieldname;
    }
    
    @Override
    protected Integer doInBackground(TorrentItem... tis) {
        // Only the first item is used, and any further arguments are ignored.
        m_ti = tis[0];
        int status = E_GENERAL;
        // The magnet path posts the item's URL string. Every other scheme is downloaded and
        // uploaded as file bytes.
        if ("magnet".equals(m_ti.getUri().getScheme())) {
            status = postMagnet(m_ti.getUrl());
        } else {
            byte[] torfile = FetchFeedTask.fetch(m_context, m_ti.getUri());
            status = postFile(torfile, m_ti.getFilename());
        }
        return status;
    }

    @Override
    protected void onPostExecute(Integer status) {
        Log.i(TAG, "Task done, status: " + status);
        // A code with no case of its own, such as 404, gets the generic failure text followed by
        // "(404)".
        if (status == 0) {
            Toast.makeText(m_context,
                    m_context.getString(R.string.toa_done),
                    Toast.LENGTH_SHORT).show();
            m_ti.cleanup();
        } else {
            if (m_ti != null)
                m_ti.clearFetched();
            String toast = m_context.getString(R.string.toa_failed) + " (" + status + ")";
            if (status == E_MALFORMED_URL) {
                toast = m_context.getString(R.string.toa_malformed_url);
            } else if (status == E_NO_CONN) {
                toast = m_context.getString(R.string.toa_no_conn);
            } else if (status == E_BAD_CONN) {
                toast = m_context.getString(R.string.toa_bad_conn);
            } else if (status == E_NO_DATA) {
                toast = m_context.getString(R.string.toa_no_data);
            } else if (status == E_MAGNET_ENC) {
                toast = m_context.getString(R.string.toa_magnet_enc);
            }
            Toast.makeText(m_context, toast, Toast.LENGTH_LONG).show();
        }
    }

    private int postMagnet(String magnet) {
        int status = E_GENERAL;
        HttpURLConnection conn = null;
        OutputStream os = null;
        Log.i(TAG, "Posting magnet url");
        try {
            URL url = new URL(m_posturl);
            conn = (HttpURLConnection) url.openConnection();
            if (conn == null) {
                status = E_NO_CONN;
            } else {
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                // For example, field "url" with "magnet:?x=1" becomes "url=magnet%3A%3Fx%3D1".
                String param =  URLEncoder.encode(m_fieldname, "UTF-8") +
                                "=" +
                                URLEncoder.encode(magnet, "UTF-8");
                os = conn.getOutputStream();
                os.write(param.getBytes());
                os.flush();
                // Reading the response code completes the request. A 303 redirect counts as
                // success, the same as 200.
                int code = conn.getResponseCode();
                String mess = conn.getResponseMessage();
                Log.i(TAG, "Post code: " + code + " mess: " + mess);
                if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_SEE_OTHER)
                    status = 0;
                else
                    status = code;
            }
        } catch (MalformedURLException e) {
            status = E_MALFORMED_URL;
            Log.i(TAG, "Post mal URL e:" + e);
        } catch (UnsupportedEncodingException e) {
            status = E_MAGNET_ENC;
            Log.i(TAG, "Post magnet encode e:" + e);
        } catch (IOException e) {
            status = E_BAD_CONN;
            Log.e(TAG, "Post IO e: " + e);
        } catch (Exception e) {
            Log.e(TAG, "Post e: " + e);
        } finally {
            if (conn != null)
                conn.disconnect();
            if (os != null)
                try { os.close(); } catch (Exception ex) { }
        }
        return status;

    }    

    private int postFile(byte[] data, String filename) {
        int status = E_GENERAL;
        HttpURLConnection conn = null;
        DataOutputStream os = null;
        Log.i(TAG, "Posting data of length: " + data.length + " as filename: " + filename);
        // An empty download stops here with E_NO_DATA, and no connection is opened.
        if (data.length == 0) {
            status = E_NO_DATA;
        } else {
            try {
                URL url = new URL(m_posturl);
                conn = (HttpURLConnection) url.openConnection();
                if (conn == null) {
                    status = E_NO_CONN;
                } else {
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Connection", "Keep-Alive"); 
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+m_boundary);
                    os = new DataOutputStream(conn.getOutputStream());
                    // The body is "--*****", the Content-Disposition line, a blank line, the raw
                    // bytes, then "--*****--", with each line ended by CRLF.
                    os.writeBytes(m_two_hyphens + m_boundary + m_line_end);
                    os.writeBytes("Content-Disposition: form-data; name=\""
                                   + m_fieldname
                                   + "\";filename=\""
                                   + filename
                                   + "\"" + m_line_end); 
                    // This empty line ends the part headers, and the file bytes follow directly
                    // after it.
                    os.writeBytes(m_line_end);
    
                    os.write(data);
                    os.writeBytes(m_line_end);
                    // The trailing two hyphens mark the closing delimiter. Without them the
                    // receiver does not see the multipart body as finished.
                    os.writeBytes(m_two_hyphens + m_boundary + m_two_hyphens + m_line_end);
                    
                    os.flush();
                    
                    int code = conn.getResponseCode();
                    String mess = conn.getResponseMessage();
                    Log.i(TAG, "Post code: " + code + " mess: " + mess);
                    if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_SEE_OTHER)
                        status = 0;
                    else
                        status = code;
                }
            } catch (MalformedURLException e) {
                status = E_MALFORMED_URL;
                Log.i(TAG, "Post mal URL e:" + e);
            } catch (IOException e) {
                status = E_BAD_CONN;
                Log.e(TAG, "Post IO e: " + e);
            } catch (Exception e) {
                Log.e(TAG, "Post e: " + e);
            } finally {
                if (conn != null)
                    conn.disconnect();
                if (os != null)
                    try { os.close(); } catch (Exception ex) { }
            }
        }
        return status;
    }
}
