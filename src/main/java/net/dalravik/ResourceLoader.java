/*
 * Prepares an index and collation data for a word, either from storage through the engine's
 * presenter or by downloading them on a background thread. start tries the stored index: a pending
 * one sets fetching, and a ready one becomes a ResourceIndex at once. With no stored index, a
 * DownloadTask fetches the collation data and then an audio list, and hands both to finish. finish
 * clears the worker, builds the index from the list and reports the outcome to engine.handleAbort.
 * lookup returns 1 while a download runs or fetching is set, 2 when no index exists, and otherwise
 * the index's result.
 */
package net.dalravik;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import util.debug.DebugLog;
import app.dictionary.config.EngineBase;
import dictionary.CollationData;
import dictionary.IndexFile;
import download.HttpConnection;
import search.SearchException;
import app.errors.FormatException;

public class ResourceLoader
{
    protected Thread worker;
    protected boolean fetching = false;
    protected ResourceIndex index;
    protected EngineBase engine;
    protected String word;

    protected void start(final EngineBase engine2, UrlProvider provider, final String word2) {
        SearchException error;
        FormatException error2;
        try {
            IndexFile negative = null;
            try {
                negative = engine2.createPresenter().openIndex(word2);
            } catch (IOException e2) {
                // without a stored index the list is downloaded below
            }
            CollationData reader = engine2.createPresenter().openCollation(word2);
            if (negative != null) {
                // A pending stored index builds nothing and sets fetching, so lookup keeps
                // returning 1.
                if (negative.isPending()) {
                    this.fetching = true;
                } else {
                    this.index = new ResourceIndex(negative, reader.getData());
                }
            } else {
                // engine and word are stored only on the download path; finish uses them to create
                // the index and to report.
                this.engine = engine2;
                this.word = word2;
                // The collation reader is emptied before the download refills it.
                reader.clear();
                startThread(provider, reader);
            }
        } catch (IOException e3) {
            engine2.handleAbort(e3);
        } catch (SearchException e4) {
            error = e4;
            engine2.handleAbort(error);
        } catch (FormatException e5) {
            error2 = e5;
            engine2.handleAbort(error2);
        }
    }

    void startThread(final UrlProvider provider, final CollationData reader) {
        // Precondition: only one download may run per loader.
        DebugLog.check(this.worker == null);
        final EngineBase engine2 = this.engine;
        class DownloadTask implements Runnable {
            private CollationData reader;
            private EngineBase engine;
            private UrlProvider provider;

            DownloadTask(EngineBase engine, UrlProvider provider, CollationData reader) {
                this.engine = engine;
                this.provider = provider;
                this.reader = reader;
            }

            public void run() {
                InputStream is;
                byte[] buf;
                String strcmpUrl = this.provider.strcmpUrl();
                try {
                    HttpConnection connection = this.engine.createOptions().createConnection();
                    connection.request(strcmpUrl);
                    ContentType ctype = new ContentType(connection.getContentType());
                    // With no content type, finish is called with code 4 and the audio list is
                    // never requested.
                    if (ctype.isMissing()) {
                        ResourceLoader.this.finish(null, null, new SearchException(4));
                        return;
                    }
                    int nRead;
                    ByteArrayOutputStream aux;
                    // The body is stored after an 8-byte header, so a 2000-byte body gives a
                    // 2008-byte buffer.
                    if (ctype.isStrcmpData()) {
                        is = connection.openStream();
                        byte[] buffer = new byte[1024];
                        // the stored collation data starts with this header
                        byte[] bP = "SORTRSCS".getBytes();
                        aux = new ByteArrayOutputStream();
                        aux.write(bP);
                        nRead = 0;
                        while (nRead != -1) {
                            nRead = is.read(buffer);
                            if (nRead != -1) {
                                aux.write(buffer, 0, nRead);
                            }
                        }
                        buf = aux.toByteArray();
                        DebugLog.check("SORTRSCS".compareTo(new String(buf, 8, 8)) != 0);
                        // The same buffer is also kept in buf and passed to finish with the list.
                        this.reader.setData(buf);
                    } else {
                        is = null;
                        buf = null;
                    }
                    connection.closeConnection();
                } catch (IOException error) {
                    ResourceLoader.this.finish(null, null, error);
                    return;
                }
                String auxUrlList = this.provider.audioListUrl();
                ByteArrayOutputStream dataList = null;
                SearchException e;
                try {
                    HttpConnection connection2 = this.engine.createOptions().createConnection();
                    connection2.request(auxUrlList);
                    // fetching is cleared only when an audio list is read. After a plain-text
                    // reply, an empty list or an error it stays set, and lookup keeps returning 1.
                    ResourceLoader.this.fetching = true;
                    ContentType ctype2 = new ContentType(connection2.getContentType());
                    if (ctype2.isMissing()) {
                        throw new SearchException(4);
                    } else if (ctype2.isPlainText()) {
                        // A plain-text reply is read as an error body and gives no list.
                        ctype2.readErrorBody(connection2);
                        dataList = null;
                    } else if (ctype2.isAudioList()) {
                        is = connection2.openStream();
                        dataList = ResourceLoader.this.readAll(is);
                        ResourceLoader.this.fetching = false;
                    } else if (ctype2.isEmptyList()) {
                        // An empty list deletes the stored index for the word, and nothing new is
                        // built.
                        this.engine.createPresenter().deleteIndex(ResourceLoader.this.word);
                        dataList = null;
                    } else {
                        // An unknown content type fails with code 5.
                        throw new SearchException(5);
                    }
                    connection2.closeConnection();
                    e = null;
                } catch (IOException e2) {
                    // I/O failures are turned into code 7 and carry the original message.
                    e = new SearchException(7, e2.getMessage());
                } catch (SearchException e3) {
                    e = e3;
                } catch (Throwable th) {
                    if (!(is == null || ResourceLoader.this.isRunning())) {
                        try {
                            is.close();
                        } catch (IOException e6) {
                            new SearchException(7, e6.getMessage());
                        }
                    }
                    throw th;
                }
                // The stream is closed here only when one was opened and no worker is recorded; if
                // closing fails, the error becomes code 7.
                if (!(is == null || ResourceLoader.this.isRunning())) {
                    try {
                        is.close();
                    } catch (IOException e4) {
                        e = new SearchException(7, e4.getMessage());
                    }
                }

                // Only a downloaded list leads to an index. Otherwise finish gets only the error,
                // which is null after an empty list or a plain-text reply.
                if (dataList != null) {
                    ResourceLoader.this.finish(new ByteArrayInputStream(dataList.toByteArray()), buf, e);
                } else {
                    ResourceLoader.this.finish(null, null, e);
                }
            }
        }
        this.worker = new Thread(new DownloadTask(engine2, provider, reader));
        // 1 is Thread.MIN_PRIORITY, so the download yields to other threads.
        this.worker.setPriority(1);
        this.worker.start();
    }

    public int lookup(String word2) {
        // Returns 1 while loading is still in progress, and 2 when loading ended without an index.
        if (isRunning() || this.fetching) {
            return 1;
        }
        if (this.index == null) {
            return 2;
        }
        return this.index.lookup(word2);
    }

    public void load(EngineBase engine2, String word2) {
        start(engine2, new LegacyUrlBuilder(word2), word2);
    }

    public void loadWithParams(EngineBase engine2, String word2, short publisher, short product, short ssid, short osid, int bundleVersion, String localeCode) {
        start(engine2, new UrlBuilder(word2, localeCode, publisher, product, ssid, osid, bundleVersion), word2);
    }

    boolean isRunning() {
        // The worker reference serves as the running flag; finish clears it.
        return this.worker != null;
    }

    void finish(InputStream is, byte[] bytes, Throwable error) {
        // The worker is cleared first, so isRunning is already false while the index is being
        // built.
        this.worker = null;
        // The index is built only from a list with no earlier error. An error from creating it
        // becomes the reported error.
        if (!(is == null || error != null)) {
            try {
                this.index = new ResourceIndex(this.engine.createPresenter().createIndex(this.word, is), bytes);
            } catch (IOException | SearchException | FormatException e) {
                error = e;
            }
        }
        // The engine is told the outcome, with a null error on success. This happens only when
        // start took the download path and set engine.
        if (this.engine != null) {
            this.engine.handleAbort(error);
        }
    }

    ByteArrayOutputStream readAll(InputStream is) throws IOException {
        // Reads 4096-byte chunks until read returns -1, then closes the input and returns all the
        // bytes collected.
        byte[] buf = new byte[4096];
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int nRead = 0;
        while (nRead != -1) {
            nRead = is.read(buf);
            if (nRead != -1) {
                os.write(buf, 0, nRead);
            }
        }
        is.close();
        return os;
    }
}
