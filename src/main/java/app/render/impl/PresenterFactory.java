package app.render.impl;

import java.io.File;
import java.io.IOException;

import app.dictionary.config.EngineBase;
import search.SearchPresenter;

/**
 * The local store of pronunciation searches: one folder of recordings for each audio server,
 * under the engine's cache folder.
 */
public class PresenterFactory implements SearchPresenter {
    private static PresenterFactory presenter;
    private final File root;

    private PresenterFactory(File root) {
        this.root = root;
    }

    public static SearchPresenter create(EngineBase engine) {
        if (presenter == null)
            presenter = new PresenterFactory(new File(engine.getCacheDir(), "audio"));
        return presenter;
    }

    public static void clear() {
        presenter = null;
    }

    @Override
    public void registerDictionary(String dict) throws IOException {
        File folder = new File(getAudioDirectory(dict));
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("Cannot create " + folder);
    }

    @Override
    public String getAudioDirectory(String dict) {
        return new File(root, Integer.toHexString(dict.hashCode())).getPath() + "/";
    }

    @Override
    public boolean fileExists(String path) {
        return new File(path).isFile();
    }
}
