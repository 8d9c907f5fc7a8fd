/*
 * Lists storage directories and gives each one a display label. When all volumes are requested,
 * getStoragePaths first asks StorageManager through reflection for each volume's path, state and
 * description, and returns that list whenever the reflective call works. Otherwise it starts from
 * primary external storage, if mounted, and may add FAT, exFAT and NTFS mounts parsed from the
 * output of the mount command. Both routes replace the static volumeMap as a whole. getVolumeLabel
 * reads that map before falling back to a label built from the path. The primary root path is
 * cached on first use, and the public methods are synchronized on the class.
 */
package app.device;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.fenlerel.libs.msbase.R;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StorageVolumes {
    /**
     * Path-to-label map from the latest listing; each listing call replaces it whole and never
     * merges into it.
     */
    private static Map<String, VolumeInfo> volumeMap;
    /**
     * Absolute path of primary external storage, filled in on first use and reused after that.
     */
    private static String storageRoot;

    /**
     * parseMountLine takes a path from a mount line only where one of these strings occurs in it.
     */
    static final String[] mountPrefixes = new String[] {"/mnt/", "/Removable/", "/storage/"};

    static class VolumeInfo {
        public String label;
    }

    private static void destroyProcess(Process proc)
    {
        try {
            if (proc != null) {
                try {
                    // exitValue throws IllegalThreadStateException while the process is still
                    // running, which is the only case that calls destroy; any other error is
                    // ignored.
                    proc.exitValue();
                } catch (IllegalThreadStateException e) {
                    proc.destroy();
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Returns null when the storage service or the reflective volume list is unavailable, which
     * sends getStoragePaths to its fallback; an empty volume array gives an empty list that is
     * returned as is.
     */
    private static ArrayList<String> getVolumesFromManager(Context context)
    {
        StorageManager sm = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
        if (sm == null) {
            return null;
        }
        if (storageRoot == null) {
            File root = android.os.Environment.getExternalStorageDirectory();
            storageRoot = root.getAbsolutePath();
        }
        ArrayList<String> volumeList = null;
        Object[] volumes = getVolumeList(sm);
        if (volumes != null) {
            volumeList = new ArrayList<String>();
            Map<String, VolumeInfo> volumeMap = new HashMap<String, VolumeInfo>(volumes.length + 5);
            for (int i = 0; i < volumes.length; ++i) {
                Object volume = volumes[i];
                if (volume != null) {
                    String path = getVolumePath(volume);
                    String label = getVolumeDescription(context, volume);
                    boolean mounted = isVolumeMounted(sm, path);
                    // getVolumeLabel here still reads the map from the previous listing, because
                    // the new map is only published after the loop.
                    if ((label == null || label.length() == 0) && path != null && mounted)
                       label = getVolumeLabel(path);
                    // Only mounted volumes with both a path and a label are kept.
                    if (path != null && label != null && mounted) {
                        boolean removable = isVolumeRemovable(volume);
                        VolumeInfo volumeInfo = new VolumeInfo();
                        volumeInfo.label = label;
                        boolean primary = path.equals(storageRoot);
                        volumeList.add(path);
                        volumeMap.put(path, volumeInfo);
                    }
                }
            }
            StorageVolumes.volumeMap = volumeMap;
        }
        return volumeList;
    }

    public synchronized static ArrayList<String> getStoragePaths(Context context, boolean onlyMainVolumes) {
        // A manager result is used whenever there is one; main-only requests skip it and go
        // straight to the primary volume.
        if (!onlyMainVolumes) {
            ArrayList<String> volumeList = getVolumesFromManager(context);
            if (volumeList != null) {
                return volumeList;
            }
        }
        ArrayList<String> volumeList = new ArrayList<String>();
        HashMap<String, VolumeInfo> volumeMap = new HashMap<String, VolumeInfo>(1);
        if (storageRoot == null) {
            File root = android.os.Environment.getExternalStorageDirectory();
            storageRoot = root.getAbsolutePath();
        }
        String storageState = Environment.getExternalStorageState();
        // Primary storage is listed only when mounted, read-only included, and its label comes
        // from a string resource.
        if (storageState.equals(Environment.MEDIA_MOUNTED) || storageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            volumeList.add(storageRoot);
            VolumeInfo volumeInfo = new VolumeInfo();
            volumeInfo.label = context.getText(R.string.e).toString();
            volumeMap.put(storageRoot, volumeInfo);
        }

        if (!onlyMainVolumes) {
            Process proc = null;
            InputStream in = null;
            try {
                // stderr is merged into stdout. Output is used only when mount exits with 0.
                proc = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
                // Mount entries are collected apart from the main list, so a failed run or a
                // nonzero exit adds none of them.
                ArrayList<String> mountList = new ArrayList<String>();
                HashMap<String, VolumeInfo> mountMap = new HashMap<String, VolumeInfo>();
                {
                    in = proc.getInputStream();
                    StringBuilder lineBuilder = new StringBuilder();
                    byte[] buffer = new byte[4096];
                    int count;
                    // Output is read to the end before waiting for mount to exit.
                    while ((count = in.read(buffer)) > 0)
                    {
                        for (int i = 0; i < count; ++i)
                        {
                            // Each byte becomes one char, so only single-byte text such as ASCII
                            // paths is read exactly as written.
                            char c = (char)buffer[i];
                            if (c == '\n') {
                                String line = lineBuilder.toString();
                                parseMountLine(mountList, mountMap, line);
                                lineBuilder.delete(0, lineBuilder.length());
                            } else
                                lineBuilder.append(c);
                        }
                    }
                    // Output that does not end in a newline still has its last line parsed.
                    if (lineBuilder.length() > 0) {
                        String line = lineBuilder.toString();
                        parseMountLine(mountList, mountMap, line);
                    }
                }
                int ret = proc.waitFor();
                if (ret == 0) {
                    volumeList.addAll(mountList);
                    volumeMap.putAll(mountMap);
                }
            } catch (Throwable e) {
            } finally {
                // The stream is closed and the process stopped whether or not reading succeeded.
                if (in != null)
                    try {
                        in.close();
                    } catch (Throwable e) {
                    }
                destroyProcess(proc);
            }
        }
        // Published on this route too, replacing any map left by an earlier manager listing.
        StorageVolumes.volumeMap = volumeMap;
        return volumeList;
    }

    public synchronized static String getVolumeLabel(String path)
    {
        if (volumeMap != null) {
            VolumeInfo info = volumeMap.get(path);
            if (info != null)
                return info.label;
        }
        // Without a stored label, the last path segment is used with underscores turned into
        // spaces and its first letter upper-cased: /storage/ext_sd_card gives "Ext sd card".
        int index = path.lastIndexOf('/');
        String label = path.substring(index + 1).replace('_', ' ').trim();
        label = label.substring(0, 1).toUpperCase(Locale.ENGLISH) + label.substring(1);
        return label;
    }

    private static String getVolumeDescription(Context context, Object volume) {
        String description = null;
        try {
            try {
                Class<?> volumeClass = volume.getClass();
                // The first choice is a string resource id from getDescriptionId; any failure
                // leaves the description null.
                Method method = volumeClass.getMethod("getDescriptionId");
                int descId = (Integer)method.invoke(volume);
                description = context.getString(descId);
            } catch (Throwable e) {
            }
            // Falls back to getDescription when no description id resolved to text.
            if (description == null || description.length() == 0) {
                try {
                    Class<?> volumeClass = volume.getClass();
                    Method method = volumeClass.getMethod("getDescription");
                    description = (String)method.invoke(volume);
                    // A leading @ marks a resource name. The rest is looked up in the android
                    // package, and the text is replaced only when the id is found.
                    if (description.startsWith("@"))
                        try {
                            String name = description.substring(1);
                            Resources res = context.getResources();
                            int id = res.getIdentifier(name, null, "android");
                            if (id != 0)
                                description = context.getString(id);
                        } catch (Throwable e) {
                        }
                } catch (Throwable e) {
                }
            }
        } catch (Throwable e) {
        }
        return description;
    }

    /**
     * Like the other reflective helpers, this swallows every failure and returns its default, here
     * null.
     */
    private static Object[] getVolumeList(StorageManager sm) {
        Object[] list = null;
        try {
            Class<?> smClass = sm.getClass();
            Method getVolumeListMethod = smClass.getMethod("getVolumeList");
            list = (Object[])getVolumeListMethod.invoke(sm);
        } catch (Throwable e) {
        }
        return list;
    }

    private static String getVolumePath(Object volume) {
        String path = null;
        try {
            Class<?> volumeClass = volume.getClass();
            Method getPathMethod = volumeClass.getMethod("getPath");
            path = (String)getPathMethod.invoke(volume);
        } catch (Throwable e) {
        }
        return path;
    }

    private static boolean isVolumeMounted(StorageManager sm, String path) {
        boolean mounted = false;
        try {
            Class<?> smClass = sm.getClass();
            Method getStateMethod = smClass.getMethod("getVolumeState", String.class);
            String state = (String)getStateMethod.invoke(sm, path);
            // Read-only media count as mounted; a failed lookup leaves the volume counted as not
            // mounted.
            mounted = state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
        } catch (Throwable e) {
        }
        return mounted;
    }

    private static boolean isVolumeRemovable(Object volume) {
        // Defaults to removable when isRemovable cannot be called.
        boolean removable = true;
        try {
            Class<?> volumeClass = volume.getClass();
            Method isRemovableMethod = volumeClass.getMethod("isRemovable");
            removable = (Boolean)isRemovableMethod.invoke(volume);
        } catch (Throwable e) {
        }
        return removable;
    }

    // Adds a FAT/exFAT/NTFS mount found under one of the known prefixes in a line of mount output.
    private static void parseMountLine(ArrayList<String> volumeList, HashMap<String, VolumeInfo> volumeMap, String line) {
        // Only vfat, texfat and tntfs lines pass, and asec or apk anywhere in the line rejects it.
        if (!line.contains(" vfat ") && !line.contains(" texfat ") && !line.contains(" tntfs "))
            return;
        if (line.contains("asec") || line.contains("apk"))
            return;
        int index, pos = -1;
        // Prefixes are tried in array order, and the first one found anywhere in the line wins,
        // not the leftmost.
        for (index = 0; index < mountPrefixes.length; ++index) {
            pos = line.indexOf(mountPrefixes[index]);
            if (pos != -1)
                break;
        }
        if (pos == -1)
            return;
        // The path runs up to the next space; a line that ends right after the path is skipped.
        int endPos = line.indexOf(' ', pos);
        if (endPos == -1)
            return;
        // For the line "/dev/block/x /storage/sdcard1 vfat rw", the path is /storage/sdcard1,
        // labelled "Sdcard1" unless the current map already holds a label for it.
        String path = line.substring(pos, endPos);
        // The primary root is skipped because getStoragePaths has already added it.
        if (path.equals(storageRoot))
            return;
        volumeList.add(path);
        VolumeInfo volumeInfo = new VolumeInfo();
        volumeInfo.label = getVolumeLabel(path);
        volumeMap.put(path, volumeInfo);
    }
}
