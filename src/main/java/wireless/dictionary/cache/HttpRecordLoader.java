/*
 * Fetches dictionary records and the record count over HTTP by appending "&record=<index>" or
 * "&header" to a base URL, which must therefore already carry a query string. Record downloads
 * follow redirects by hand and may replace baseUrl, so later requests go to the new location. Each
 * successful record download also sets the timestamp that getTimestamp returns.
 */
package wireless.dictionary.cache;

import util.debug.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpRecordLoader {
	protected String baseUrl;
	protected String timestamp = null;

	public void loadRecord(int index, OutputStream out) throws IOException {
		download(index, out);
	}

	public HttpRecordLoader(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	private int downloadCount(String urlStr) throws IOException {
		DebugLog.log("[RecordHttpLoader] ", "Loading Record count:" + urlStr);

		URL url = new URL(urlStr);
		URLConnection urlConn = url.openConnection();
		urlConn.connect();

		String contentType = urlConn.getContentType();
		// The server must answer with exactly this content type and a positive
		// X-IxbeTo-Record-Count header; otherwise an IOException is thrown.
		if (contentType == null || !contentType.equals("aplication/x-ixbeto-header"))
			throw new IOException("Invalid server response.");

		int ret = urlConn.getHeaderFieldInt("X-IxbeTo-Record-Count", -1);
		if (ret <= 0)
			throw new IOException("Invalid server response.");

		urlConn.getHeaderFieldInt("X-IxbeTo-Total-Length", 0);
		DebugLog.log("[RecordHttpLoader] ", "Record count loaded successfully:" + urlStr + ", RecordCount: " + ret + ".");
		return ret;
	}

	private void download(int index, OutputStream out) throws IOException {
		DebugLog.log("[RecordHttpLoader] ", "Loading record from: " + baseUrl + "&record=" + index);

		while (true) {
			HttpURLConnection urlConn = null;
			URL url = null;
			try {
				url = new URL(baseUrl + "&record=" + index);
				urlConn = (HttpURLConnection) url.openConnection();
				// Redirects are handled by hand below, so that the new base URL can be captured.
				urlConn.setInstanceFollowRedirects(false);

				urlConn.connect();
				int respCode = urlConn.getResponseCode();
				if (respCode >= 300 && respCode < 400) {
					String uri = urlConn.getHeaderField("Location");

					// Only a Location containing "&record=" changes the base URL; any other
					// Location is rejected as an invalid response.
					if (uri != null && uri.indexOf("&record=") >= 0) {
						baseUrl = uri.substring(0, uri.indexOf("&record="));
					} else {
						throw new IOException("Invalid server response.");
					}

					// Follow the redirection with the next pass of the loop.
					continue;
				}

				timestamp = urlConn.getHeaderField("X-IxbeTo-Timestamp");
				// Substituted so that callers comparing timestamps never receive null.
				if (timestamp == null) timestamp = "n/a";

				String contentType = urlConn.getContentType();
				if (contentType == null
						|| !contentType.equals("aplication/x-ixbeto-record"))
					throw new IOException(
							"Cannot load content-type from server or content-type wrong.");

				copyStream(urlConn.getInputStream(), out);
				DebugLog.log("[RecordHttpLoader] ", 
						"Record loaded successfully:" + baseUrl + "&record=" + index);
				// The finally block still disconnects on this return and on every redirect pass.
				return;
			} finally {
				if (urlConn != null)
					urlConn.disconnect();
			}
		}
	}

	public int loadRecordCount() throws IOException {
		return downloadCount(baseUrl + "&header");
	}

	void copyStream(InputStream inputStream, OutputStream out)
			throws IOException {
		// Copies until read returns -1; a zero-length read just loops again.
		byte[] data = new byte[65535];
		int length = 0;

		while (length != -1) {
			length = inputStream.read(data);
			if (length > 0)
				out.write(data, 0, length);
		}
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getTimestamp(){
		return timestamp;
	}
}
