/*
 * Stand-in for the servers the app talks to, which can't be had here: the feed sites (the RSS feed,
 * its search, the HTML page and the torrent files they link to) and the torrent client's web upload
 * that posts go to. One server answers http on port 80 and https on port 443, with the certificate
 * that the build makes and the JVM trusts (javax.net.ssl.trustStore); stubs/hosts maps the sites'
 * names to this machine.
 * GET serves the file under the folder by the request's path; a search (show_name=) answers with the
 * items of the folder's "feed" file whose title holds every word. POST to a folder stores a multipart
 * part as <folder>/<name>/<filename> and a URL-encoded field as <folder>/<name> with its value.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServer implements HttpHandler {
	private static File m_root;
	private static boolean m_started = false;

	/** Serves the given folder, starting the server the first time. */
	public static void start(File root) throws Exception {
		m_root = root;
		if (m_started)
			return;
		char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), pass), pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", new WebServer());
			server.start();
		}
		m_started = true;
	}

	public void handle(HttpExchange ex) throws IOException {
		File file = new File(m_root, ex.getRequestURI().getPath());
		String query = ex.getRequestURI().getRawQuery();
		byte[] body = null;

		if ("POST".equals(ex.getRequestMethod())) {
			byte[] in = ex.getRequestBody().readAllBytes();
			if (file.isDirectory()) {
				store(file, ex.getRequestHeaders().getFirst("Content-Type"), in);
				body = new byte[0];
			}
		} else if (query != null && query.contains("show_name=")) {
			body = search(URLDecoder.decode(query.substring(query.indexOf("show_name=") + 10).split("&")[0], StandardCharsets.UTF_8));
		} else if (file.isFile()) {
			body = Files.readAllBytes(file.toPath());
		}
		ex.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0)
			ex.getResponseBody().write(body);
		ex.close();
	}

	private static void store(File dir, String type, byte[] in) throws IOException {
		String text = new String(in, StandardCharsets.ISO_8859_1);
		if (type != null && type.startsWith("multipart/form-data")) {
			String boundary = "\r\n--" + type.substring(type.indexOf("boundary=") + 9);
			int name = text.indexOf("name=\"") + 6;
			int filename = text.indexOf("filename=\"") + 10;
			int beg = text.indexOf("\r\n\r\n") + 4;
			File part = new File(dir, text.substring(name, text.indexOf('"', name)));
			part.mkdirs();
			write(new File(part, text.substring(filename, text.indexOf('"', filename))),
					Arrays.copyOfRange(in, beg, text.indexOf(boundary, beg)));
		} else {
			for (String field : text.split("&")) {
				String[] pair = field.split("=", 2);
				write(new File(dir, URLDecoder.decode(pair[0], StandardCharsets.UTF_8)),
						URLDecoder.decode(pair[1], StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private static void write(File file, byte[] data) throws IOException {
		Files.write(file.toPath(), data);
		System.out.println("stub received: " + file + " (" + data.length + " bytes)");
	}

	private static byte[] search(String words) throws IOException {
		String feed = new String(Files.readAllBytes(new File(m_root, "feed").toPath()), StandardCharsets.UTF_8);
		int first = feed.indexOf("<item>");
		int last = feed.lastIndexOf("</item>") + 7;
		StringBuilder out = new StringBuilder(feed.substring(0, first));
		for (String item : feed.substring(first, last).split("(?<=</item>)")) {
			String title = item.substring(item.indexOf("<title>"), item.indexOf("</title>")).toLowerCase(Locale.US);
			boolean all = true;
			for (String word : words.toLowerCase(Locale.US).split(" "))
				all &= title.contains(word);
			if (all)
				out.append(item);
		}
		return out.append(feed.substring(last)).toString().getBytes(StandardCharsets.UTF_8);
	}
}
