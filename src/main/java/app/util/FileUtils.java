package app.util;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlerel.android.BaseApplication;

import java.io.File;

public class FileUtils {

    private static ObjectMapper mapper;

    /**
     * Delete a directory, doing recursive deletion if this is a directory
     * with contents.
     * @param del path to delete
     * @return true if the file and all its subdirectories and files have
     * been deleted; false otherwise. If false is returned, there's no guaranty
     * that all files have been deleted.
     */
    public static boolean deleteRecursively(File del) {
        try {
            boolean all = true;
            File[] files = del.listFiles();
            if (files != null) {
                for (File f : files) {
                    // After the first failure the remaining children are skipped, and the
                    // directory itself is then never deleted.
                    if (all && !deleteRecursively(f)) {
                        all = false;
                    }
                }
            }
            // Files and empty directories have no children, so only the final delete decides the
            // result.
            return all && del.delete();
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * Prefers external cache and falls back to internal cache when external is absent, not a
     * directory, or throws.
     */
    public static File getCacheDirectory() {
        File cache = null;
        try {
            cache = BaseApplication.getInstance().getExternalCacheDir();
        } catch (Throwable t) {
        }
        if (cache == null || !cache.isDirectory()) {
            cache = BaseApplication.getInstance().getCacheDir();
        }
        return cache;
    }

    @NonNull
    public static synchronized ObjectMapper getMapper() {
        if (mapper != null)
            return mapper;

        mapper = new ObjectMapper();

        return mapper;
    }
}
