/*
 * Fetches a record count and single records over HTTP by appending "&header", or "&record=" plus
 * the index, to a base URL, which must therefore already carry a query string. Redirects for
 * records are followed by hand and rewrite the base URL, so later requests go straight to the new
 * location. Each successful record fetch also refreshes the timestamp read from a response header.
 */
package dictionary;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import util.debug.DebugLog;

public class RecordHttpLoader {

	protected String timestamp = null;
	protected String baseUrl;
	
	public RecordHttpLoader(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	
	private int fetchRecordCount(String loadUrl) throws IOException {

		DebugLog.log("[RecordHttpLoader] ", "Loading Record count:" + loadUrl);

		int recordCount = 0;
		
        URL url = new URL(loadUrl);
        URLConnection connection = url.openConnection();
        connection.connect();
        
        String serverContentType = connection.getContentType();
        // The content type must match this exact string, and the count header must be present and
        // positive. A missing count header yields -1 and the same error.
        boolean contentTypeError = (serverContentType == null || !serverContentType.equals("aplication/x-ixbeto-header"));
        if (contentTypeError)
            throw new IOException("Invalid server response.");
        
        recordCount = connection.getHeaderFieldInt("X-IxbeTo-Record-Count", -1);
        if (recordCount <= 0)
            throw new IOException("Invalid server response.");

        int maxLength = connection.getHeaderFieldInt("X-IxbeTo-Total-Length", 0);
        
		DebugLog.log("[RecordHttpLoader] ", "Record count loaded successfully:" + loadUrl + ", RecordCount: " + recordCount + ".");
        
		return recordCount;
	}
	
	private void fetchRecord(int recordIndex, OutputStream output) throws IOException {
	    String recordGetUrl = baseUrl + "&record=" + recordIndex;
	    
		DebugLog.log("[RecordHttpLoader] ", "Loading record from: " + recordGetUrl);

		HttpURLConnection connection = null;
		try {
			while (true) {
			    URL url = new URL(recordGetUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.setInstanceFollowRedirects(false);
			    connection.connect();
			    
			    int responseCode = connection.getResponseCode();
			    boolean isRedirection = responseCode >= 300 && responseCode < 400;
			    if (isRedirection) {
			    	String location = connection.getHeaderField("Location");
			    	// A missing Location, or one without "&record=", cannot be followed.
			    	int record = location == null ? -1 : location.indexOf("&record=");
			    	if (record < 0)
			    		throw new IOException("Invalid server response.");
			    	if (record >= 0) {
			    		baseUrl = location.substring(0, record);
			    		recordGetUrl = baseUrl + "&record=" + recordIndex;
			    	}
			    	connection.disconnect();
			        continue;
			    }
			    
			    timestamp = connection.getHeaderField("X-IxbeTo-Timestamp");
			    // A missing timestamp header becomes "n/a", so callers never see null after a
			    // successful fetch.
			    if (timestamp == null)
			    	timestamp = "n/a";
			    
			    String serverContentType = connection.getContentType();
			    boolean contentTypeError = (serverContentType == null || !serverContentType.equals("aplication/x-ixbeto-record"));
			    if (contentTypeError)
			        throw new IOException("Cannot load content-type from server or content-type wrong.");
			
			    // Reached only for non-redirect responses with the record content type; the body
			    // is written straight to the caller's stream.
			    copyStream(connection.getInputStream(), output);
			    
			    break;
			}
			
		    DebugLog.log("[RecordHttpLoader] ", "Record loaded successfully:" + recordGetUrl);
		}
		finally {
			if (connection != null)
				connection.disconnect();
		}
	}
	
	public void loadRecord(int recordIndex, OutputStream output) throws IOException {
		fetchRecord(recordIndex, output);
	}
		
	/**
	 * The header request uses the current base URL, including any rewrite from an earlier
	 * redirect.
	 */
	public int loadRecordCount() throws IOException {
		return fetchRecordCount(baseUrl + "&header");
	}
		
	/**
	 * Copies in 65535-byte chunks until end of stream; neither stream is closed here.
	 */
	void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] content = new byte[65535];
        int bytesRead = 0;
        while( (bytesRead = input.read(content)) != -1) {
        	if (bytesRead > 0) {
        		output.write(content, 0, bytesRead);
        	}
        }
	}
	
	public String getBaseUrl() { return baseUrl; }
	
	public String getTimestamp() { return timestamp; }
}
