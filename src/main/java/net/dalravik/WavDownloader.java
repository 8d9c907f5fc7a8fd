/*
 * Plays a dictionary word's WAV recording, fetching it over HTTP when it is not yet in the
 * dictionary's audio directory. search builds the local path, waits while any download runs, and
 * plays a cached file directly. Otherwise it sets the shared downloading flag and starts a thread
 * that requests the play URL, checks the content type and streams the body into the renderer. The
 * thread then clears the flag and reports the outcome to the host.
 */
package net.dalravik;

import app.dictionary.config.EngineBase;
import java.io.IOException;
import java.io.InputStream;
import download.HttpConnection;
import search.SearchException;
import search.SearchRenderer;
import search.TextSearch;

public class WavDownloader implements TextSearch
{
    protected UrlProvider urls;

    // audio sink
    protected SearchRenderer listener = null;

    /**
     * Replaced by each search call, so onError reports to the host of the latest search.
     */
    protected EngineBase host = null;

    protected String dictName;

    /**
     * Static, so shared by all instances: search waits while it is set and sets it before starting
     * a download, and the thread's finally block clears it.
     */
    protected static volatile boolean downloading = false;
    protected Thread thread;

    // Constructors from now on
    public WavDownloader(EngineBase e, String dict,
                         short publisherId, short productId,
                         short siteId, short bundleId, int version,
                         String language) throws IOException
    {
        host = e;
        dictName = dict;
        urls = new UrlBuilder(dictName, language, publisherId, productId,
                              siteId, bundleId, version);

        register();
    }

    // register the engine instance as belonging to dictName
    private void register() throws IOException
    {
        // Called by both constructors, so an IOException from registration aborts construction.
        host.createPresenter().registerDictionary(dictName);
    }

    public static WavDownloader open(EngineBase e, String dict) throws IOException
    {
        return new WavDownloader(e, dict);
    }

    public static WavDownloader
        openWith(EngineBase e, String dict,
                 short publisherId, short productId, short siteId,
                 short bundleId, int version, String language)
        throws IOException
    {
        return new WavDownloader(e, dict, publisherId, productId,
                                 siteId, bundleId, version, language);
    }

    @Override
    public void setRenderer(SearchRenderer l)
    {
        listener = l;
    }

    @Override
    public void search(EngineBase host, final String word)
            throws SearchException
    {
        this.host = host;

        // setRenderer must be called before searching; otherwise code 1 is raised.
        if (listener == null)
            throw new SearchException(1);

        // Example: directory "/a/" and word "cat" give "/a/cat.wav"; the word is not escaped.
        String files = host.createPresenter().getAudioDirectory(dictName);
        files += word;
        files += ".wav";

        // Wait until a running download has finished
        while (downloading)
        {
        }

        // If we already have this file...
        if (this.host.createPresenter().fileExists(files))
        {
            // ...just play it back.
            listener.playFile(files);

            // A cached playback reports null to the host, the same call a successful download
            // makes through onError.
            if (host != null)
                host.reportFailure(null);
            
            return;
        }

        // Set before the thread starts, so a concurrent search waits until the thread clears it.
        downloading = true;

        // If not, download it and then play it back.
        String url = urls.playUrl("=wav&", word);

        // Returns at once; the outcome arrives later through onError on the download thread.
        startDownload(host.createOptions().createConnection(), url, files);
    }

    void startDownload(final HttpConnection conn, final String url,
                       final String filename)
    {
        class DownloadTask implements Runnable
        {
            HttpConnection m_conn;
            String m_url;
            String m_filename;

            DownloadTask(HttpConnection conn, String url, String filename)
            {
                m_conn = conn;
                m_url = url;
                m_filename = filename;
            }

            public void run()
            {
                InputStream str = null;
                SearchException error = null;

                try
                {
                    // make request
                    m_conn.request(m_url);

                    // Only audio/x-wav goes straight to streaming; text/plain is read as an error
                    // message, and null or any other type raises code 4.
                    ContentType ct = new ContentType(m_conn.getContentType());

                    // If we don't have a content type, assume error.
                    if (ct.isMissing())
                        throw new SearchException(4);

                    else if (!ct.isWav())
                    {
                        // if it's not missing, and it's also not an
                        // error, we have a big problem.
                        if (!ct.isPlainText())
                            throw new SearchException(4);

                        // It's an error. Try to read error message,
                        // which at least is plaintext.
                        ct.readErrorBody(m_conn);
                    }

                    // Open stream and read bytes
                    str = m_conn.openStream();
                    // The renderer gets open with the target file name, then each chunk of up to
                    // 4096 bytes with its length, then close.
                    byte[] buffer = new byte[4096];

                    int nread = 0;
                    listener.open(m_filename);

                    while (nread != -1)
                    {
                        nread = str.read(buffer);
                        if (nread != -1)
                            listener.write(buffer, nread);
                    }

                    listener.close();
                }
                catch (IOException ie)
                {
                    // couldn't read
                    error = new SearchException(3, ie.getMessage());
                }
                catch (SearchException de)
                {
                    // Includes the code 8 message thrown by readErrorBody.
                    error = de;
                }
                finally
                {
                    // Stream and connection are closed only if the stream was opened, so a failure
                    // before openStream skips closeConnection.
                    if (str != null)
                    {
                        // Failures while closing replace an earlier
                        // error and are ignored otherwise
                        try
                        {
                            try
                            {
                                str.close();
                            }
                            catch (IOException se)
                            {
                                if (error != null)
                                    error = new SearchException(3,
                                                                  se.getMessage());
                            }

                            try
                            {
                                m_conn.closeConnection();
                            }
                            catch (IOException se)
                            {
                                if (error != null)
                                    error = new SearchException(3,
                                                                  se.getMessage());
                            }
                        }
                        catch (Exception e)
                        {
                            if (error != null)
                                error = new SearchException(3,
                                                              e.getMessage());
                        }
                    }

                    // Cleared before onError, so waiting searches can proceed while the report
                    // runs.
                    downloading = false;
                    onError(error);
                }
            }
        }

        // Each download gets a new thread at maximum priority; onError sets the field back to
        // null.
        thread = new Thread(new DownloadTask(conn, url, filename));
        thread.setPriority(Thread.MAX_PRIORITY);

        thread.start();
    }

    /**
     * t is null when the download finished without error; the host is told in either case.
     */
    void onError(Throwable t)
    {
        thread = null;

        if (host != null)
            host.reportFailure(t);
    }

    // Constructor for the legacy URL scheme
    public WavDownloader(EngineBase e, String dict) throws IOException
    {
        host = e;
        dictName = dict;
        // The dictionary name again serves as the base URL, and no identifiers are sent.
        urls = new LegacyUrlBuilder(dictName);
        register();
    }
}
