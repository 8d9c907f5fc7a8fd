/*
 * Describes one downloadable dictionary: its source url, size, entry count, category, an optional
 * sample, and a key made from the url. The constructor passes everything to the package-private
 * populate, which can also refill an existing instance in place. populate fills in missing
 * download urls and builds the key.
 */
package com.fenlerel.ixbeto.viewer;

public class DictionaryInfo {
    public String code;
    protected String url;
    protected String name;
    protected int size;
    protected int entryCount;
    protected String category;
    protected String downloadUrl;
    protected String sampleUrl;
    protected String sampleDownloadUrl;
    protected String key;
    protected boolean free = false;

    public DictionaryInfo(String name, String code, int size, int entryCount, String url, String category, String downloadUrl, String sampleUrl, String sampleDownloadUrl, boolean free) {
        populate(name, code, size, entryCount, url, category, downloadUrl, sampleUrl, sampleDownloadUrl, free);
    }

    public String getCategory() {
        return category;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getKey() {
        return key;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getSampleDownloadUrl() {
        return sampleDownloadUrl;
    }

    public String getSampleUrl() {
        return sampleUrl;
    }

    public int getSize() {
        return size;
    }

    public int getEntryCount() {
        return entryCount;
    }

    public String getUrl() {
        return url;
    }

    /**
     * url must be non-null, because the key is always derived from it.
     */
    void populate(String name, String code, int size, int entryCount, String url, String category, String downloadUrl, String sampleUrl, String sampleDownloadUrl, boolean free) {
        this.url = url;
        this.name = name;
        this.code = code;
        this.size = size;
        this.entryCount = entryCount;
        this.category = category;
        this.downloadUrl = downloadUrl;
        // A missing download url is filled in only for urls that start with the file-query prefix.
        // The prefix is swapped for the direct dicts path, and the file part is kept as it is.
        if ((downloadUrl == null) && (url.startsWith("http://files.example/cgi-bin/pdb?file="))) {
            this.downloadUrl = "http://files.example/dicts/" + this.url.substring("http://files.example/cgi-bin/pdb?file=".length());
        }
        this.sampleUrl = sampleUrl;
        this.sampleDownloadUrl = sampleDownloadUrl;
        // The sample download url follows the same rule, but only when a sample url exists.
        if ((sampleUrl != null) && (sampleDownloadUrl == null) && (sampleUrl.startsWith("http://files.example/cgi-bin/pdb?file="))) {
            this.sampleDownloadUrl = ("http://files.example/dicts/" + this.sampleUrl.substring("http://files.example/cgi-bin/pdb?file=".length()));
        }
        this.free = free;
        // key is the url without its scheme, with separators turned into dots
        int colon = url.indexOf(":");
        if (colon >= 0) {
            // Skips the colon and every slash after it, so the scheme and its // are dropped.
            int i = colon;
            do {
                i++;
            } while (url.charAt(i) == '/');
            this.key = url.substring(i);
        } else {
            this.key = url;
        }
        // Example: the scheme-less text host/a?file=b becomes host.a.file=b; other characters such
        // as = are kept.
        this.key = this.key.replace('/', '.');
        this.key = this.key.replace('?', '.');
        this.key = this.key.replace(':', '.');
    }

    public boolean isFree() {
        return free;
    }
}
