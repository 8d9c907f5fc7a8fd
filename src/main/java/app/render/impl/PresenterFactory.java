/*
 * Backs the search engine's storage hooks with plain files. create builds one shared instance
 * rooted at the first engine's cache folder and keeps it until clear. Each dictionary name maps to
 * a folder named by its hash; registerDictionary creates that folder before the index or collation
 * files are written. The audio list is read fully into memory when it is opened or created, then
 * searched by binary search with the engine's collation.
 */
package app.render.impl;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.codec2.Section;
import app.dictionary.config.EngineBase;
import dictionary.CollationData;
import dictionary.IndexEntry;
import dictionary.IndexFile;
import net.dalravik.ByteRange;
import search.SearchPresenter;

/**
 * The local store of pronunciation searches: one folder for each audio server, under the engine's
 * cache folder, holding its recordings, its audio list ("audiolist") and collation table ("strcmp").
 */
public class PresenterFactory implements SearchPresenter {
    private static PresenterFactory presenter;
    private final File root;

    private PresenterFactory(File root) {
        this.root = root;
    }

    public static SearchPresenter create(EngineBase engine) {
        // Later engines get the same instance and root until clear is called.
        if (presenter == null)
            presenter = new PresenterFactory(new File(engine.getCacheDir(), "audio"));
        return presenter;
    }

    public static void clear() {
        presenter = null;
    }

    @Override
    public void registerDictionary(String dict) throws IOException {
        // An existing folder is accepted; mkdirs also creates the audio root itself.
        File folder = new File(getAudioDirectory(dict));
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("Cannot create " + folder);
    }

    @Override
    public String getAudioDirectory(String dict) {
        // The folder is named by the hash in hex, so hash 255 gives "ff" and -1 gives "ffffffff";
        // the trailing slash lets callers append file names.
        return new File(root, Integer.toHexString(dict.hashCode())).getPath() + "/";
    }

    @Override
    public boolean fileExists(String path) {
        return new File(path).isFile();
    }

    @Override
    public IndexFile openIndex(String dict) throws IOException {
        // The whole list is parsed here, and a missing file throws FileNotFoundException.
        return new AudioList(new File(getAudioDirectory(dict), "audiolist"));
    }

    @Override
    public CollationData openCollation(String dict) {
        return new Collation(new File(getAudioDirectory(dict), "strcmp"));
    }

    @Override
    public IndexFile createIndex(String dict, InputStream list) throws IOException {
        File file = new File(getAudioDirectory(dict), "audiolist");
        // Any old list is overwritten before the new one is parsed.
        try (OutputStream out = new FileOutputStream(file)) {
            copy(list, out);
        }
        return new AudioList(file);
    }

    @Override
    public void deleteIndex(String dict) {
        new File(getAudioDirectory(dict), "audiolist").delete();
    }

    /**
     * Copies until the end of the stream and closes neither stream; the callers own them.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
    }

    /** An audio list as the server sends it: a "word TAB id" line for each word, in collation order. */
    static class AudioList implements IndexFile {
        private final List<String> words = new ArrayList<>();
        private final List<Integer> ids = new ArrayList<>();

        AudioList(File file) throws IOException {
            // Every line must hold a tab followed by a decimal id, or substring or parseInt
            // throws.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) {
                    int tab = line.indexOf('\t');
                    words.add(line.substring(0, tab));
                    ids.add(Integer.parseInt(line.substring(tab + 1)));
                }
            }
        }

        @Override
        public ByteRange locate(String word, Section collation) {
            // Binary search over the collation order in which the server sends the list.
            int low = 0, high = words.size() - 1;
            while (low <= high) {
                // The unsigned shift halves the sum without overflowing into a negative index.
                int middle = (low + high) >>> 1;
                int cmp = collation.compare(word.getBytes(), words.get(middle).getBytes(), false, false);
                if (cmp == 0)
                    return new ByteRange(middle, middle);
                if (cmp < 0)
                    high = middle - 1;
                else
                    low = middle + 1;
            }
            // When the word is not found, start is -1 and end is the insertion point, clamped to
            // the last entry. In [a, c, e], d ends with low 2 and gives (-1, 2); z gives low 3,
            // clamped to 2; an empty list gives (-1, -1).
            return new ByteRange(-1, words.isEmpty() ? -1 : Math.min(low, words.size() - 1));
        }

        @Override
        public long entryCount() {
            return words.size();
        }

        @Override
        public void readEntries(long start, int count, IndexEntry[] entries) {
            // entries must hold count non-null objects; positions outside the list get a null word
            // and id 0, so a caller can read past either end.
            for (int i = 0; i < count; i++) {
                boolean listed = start + i >= 0 && start + i < words.size();
                entries[i].word = listed ? words.get((int) (start + i)) : null;
                entries[i].id = listed ? ids.get((int) (start + i)) : 0;
            }
        }

        @Override
        public boolean isPending() {
            // The list is fully loaded in the constructor, so nothing is ever pending.
            return false;
        }
    }

    static class Collation implements CollationData {
        private final File file;

        Collation(File file) {
            this.file = file;
        }

        @Override
        public byte[] getData() throws IOException {
            // When no table is stored yet the result is null, not an empty array.
            if (!file.isFile())
                return null;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(file)) {
                copy(in, data);
            }
            return data.toByteArray();
        }

        @Override
        public void setData(byte[] data) throws IOException {
            // The stored table is replaced as a whole.
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
        }

        @Override
        public void clear() {
            file.delete();
        }
    }
}
