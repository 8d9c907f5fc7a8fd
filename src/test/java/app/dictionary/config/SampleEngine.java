package app.dictionary.config;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import app.codec.ArticleLayout;
import app.codec2.DefaultStreamDecoder;
import app.codec2.SeekableSource;
import app.codec2.StreamDecoder;
import app.render.impl.AdStatistics;
import app.render.impl.OptionsFactory;
import app.render.impl.PresenterFactory;
import com.fenlerel.ixbeto.viewer.DictionaryInfo;
import dictionary.FileSystemCache;
import dictionary.ReadOnlyCache;
import dictionary.RemoteDictionary;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.dalravik.WavDownloader;
import search.SearchOptions;
import search.SearchPresenter;
import search.SearchRenderer;
import search.TextSearch;
import text.decode.ParserFactory;
import text.decode.ParserFactoryImpl;
import text.decode.TagHandler;

/**
 * The engine as DictionaryProvider builds it (local file in the cache folder, else the remote
 * dictionary with a file cache, pronunciations from the catalogue's audio server, callbacks of
 * downloads posted to the main looper), for the tests
 * while DictionaryProvider waits for classes of other areas; with an observer that records what
 * the engine reports, as SearchManager's forwarder passes it on.
 */
class SampleEngine extends EngineBase {
    final List<Throwable> errors = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper());
    final String cachePath;
    final DictionaryInfo[] catalogue;
    final Recorder events;
    final AdStatistics renderer = new AdStatistics();

    SampleEngine(String cachePath, DictionaryInfo... catalogue) {
        this(new Recorder(), cachePath, catalogue);
    }

    private SampleEngine(Recorder events, String cachePath, DictionaryInfo... catalogue) {
        super(events);
        this.events = events;
        this.cachePath = cachePath;
        this.catalogue = catalogue;
    }

    /** Runs a "dictKey?request" lookup the way SearchManager does, and waits until it is done. */
    Recorder run(String request) {
        listener = events;
        events.info = null;
        events.name = null;
        events.response = null;
        int cancels = events.cancels;
        lookup(request);
        await(() -> events.cancels > cancels);
        return events;
    }

    /** Opens a dictionary of the catalogue and waits until it is open. */
    void open(DictionaryInfo dictionary) {
        boolean[] done = {false};
        openDictionary(dictionary, () -> done[0] = true);
        await(() -> done[0]);
        listener = events;
    }

    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    @Override
    protected void reportError(Throwable ex) {
        errors.add(ex);
    }

    @Override
    protected SearchRenderer createRenderer() {
        return renderer;
    }

    @Override
    protected TagHandler createNormalizer(String charset) {
        return new text.decode.StreamDecoder(charset);
    }

    @Override
    protected ParserFactory createDecoder() {
        return new ParserFactoryImpl();
    }

    @Override
    protected TextSearch openSearch(String dict) throws IOException {
        return WavDownloader.open(this, dict);
    }

    @Override
    protected TextSearch openSearch(String dict, short idxType, short flags, short status, short version, int length, String key) throws IOException {
        return WavDownloader.openWith(this, dict, idxType, flags, status, version, length, key);
    }

    @Override
    public SearchOptions createOptions() {
        return OptionsFactory.create();
    }

    @Override
    public SearchPresenter createPresenter() {
        return PresenterFactory.create(this);
    }

    @Override
    public void closeDictionary() {
        super.closeDictionary();
        PresenterFactory.clear();
        OptionsFactory.reset();
    }

    @Override
    public void reportFailure(Throwable ex) {
        handler.post(() -> super.reportFailure(ex));
    }

    @Override
    public void handleAbort(Throwable ex) {
        handler.post(() -> super.handleAbort(ex));
    }

    @Override
    public String getCacheDir() {
        return cachePath;
    }

    @Override
    public DictionaryInfo[] loadDictionaries() {
        return catalogue;
    }

    @Override
    protected SeekableSource openReader(DictionaryInfo di) throws Exception {
        File cachedFile = new File(cachePath + "/" + di.getKey());
        if (cachedFile.isFile())
            return new ReadOnlyCache(cachedFile);
        return new RemoteDictionary(di.getUrl(), new FileSystemCache(di.getKey(), cachePath), this);
    }

    @Override
    public StreamDecoder decoder() {
        return new DefaultStreamDecoder();
    }

    @Override
    public void onFinished(SeekableSource source, Throwable ex) {
        handler.post(() -> super.onFinished(source, ex));
    }

    /** What the engine reported. */
    static class Recorder implements DownloadObserver {
        int cancels, waits, retries, progress = -1;
        String infoKey, infoUri, name, searched, responseUri;
        ArticleLayout info;
        int responseType;
        byte[] response;

        @Override
        public void onItemsChanged() {
        }

        @Override
        public void onResponse(String uri, int code, InputStream content) {
            responseUri = uri;
            responseType = code;
            try (InputStream in = content) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int b; (b = in.read()) >= 0; )
                    out.write(b);
                response = out.toByteArray();
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        }

        @Override
        public void onProgress(int progress) {
            this.progress = progress;
        }

        @Override
        public void onWaiting() {
            waits++;
        }

        @Override
        public void onBytes(long total, long done) {
        }

        @Override
        public void onName(String name) {
            this.name = name;
        }

        @Override
        public void onCancel() {
            cancels++;
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onError(String reason) {
            searched = reason;
        }

        @Override
        public void onInfo(String uri, ArticleLayout article, String title) {
            infoKey = uri;
            info = article;
            infoUri = title;
        }

        @Override
        public void onRetry() {
            retries++;
        }
    }
}
