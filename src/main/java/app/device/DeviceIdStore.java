/*
 * Keeps one hashed device id per process and persists it, AES-encrypted when a cipher is
 * available, to a private app file and, with storage permission, to a hidden folder on every
 * storage volume. initialize builds the singleton once. Its constructor runs init, which sets up
 * the key and folder name, loads the record or derives a new id, reconciles a pending id, writes
 * every copy back and may start a VoucherVerifier. Results return through UploadCallback, which
 * promotes any pending id, clears the user on failure and saves again. Record changes run under
 * the instance monitor.
 */
package app.device;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import app.device2.Connectivity;
import app.device2.DeviceInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class DeviceIdStore {
    private Cipher cipher;
    private String deviceId;
    private boolean verified;
    /**
     * 0 means no user. setUserId sets 2 for a 13-digit numeric user id and 1 otherwise. Any other
     * value counts as special and syncs on every maybeSync; userId is persisted only when this is
     * nonzero.
     */
    private int idType;
    private String folderName;
    private String userId;
    /**
     * Format of the loaded record. readFromStream resets it to 0 before reading, so a record
     * without a version field stays below 1 and checkVersion forces a refresh.
     */
    private int version = 3;
    private SecretKeySpec key;
    private WeakReference<Context> contextRef;
    private int appId;
    private int channelId;
    /**
     * Set when the stored id may be stale. init then derives pendingId and either adopts it at
     * once or holds it until the server answers.
     */
    private boolean needsRefresh = false;
    /**
     * While non-null, getId reports it and getServerId reports the old deviceId, so the verifier
     * receives both ids.
     */
    private String pendingId = null;
    /**
     * Milliseconds of the last verification result; 0 until one arrives, which makes isExpired
     * true.
     */
    private long lastUpdate = 0;

    private static DeviceIdStore instance;
    /**
     * Filled by addListener before initialize; initialize calls each once and clears the list. A
     * listener added after initialization is stored, but initialize does not run again to call it.
     */
    private static List<ReadyListener> listeners = new ArrayList<>();

    private DeviceIdStore(
            Context context,
            short appId,
            short channelId,
            short size,
            boolean deleteOld,
            VerificationCallback callback) {
        this.contextRef = new WeakReference<Context>(context);
        this.appId = (int) appId;
        this.channelId = (int) channelId;

        if (deleteOld) {
            deleteOldFiles(context);
        }

        init(callback);
    }

    /**
     * True once more than 86,400,000 ms (24 hours) separate now from lastUpdate in either
     * direction. Math.abs makes a clock set backwards count as well.
     */
    private boolean isExpired() {
        return Math.abs(System.currentTimeMillis() - lastUpdate) > 1000 * 60 * 60 * 24;
    }

    /**
     * Tries the private file first. Only if that yields no id and permission is held does it walk
     * the volumes in order, stopping at the first file that decodes. deviceId is cleared first so
     * a leftover value cannot count as success.
     */
    private boolean loadFromStorage(Context context) {
        deviceId = null;

        try {
            FileInputStream fos = context.openFileInput(".mssnDatabase2");
            readFromStream(fos);
        } catch (FileNotFoundException e1) {}

        if (deviceId == null && DeviceInfo.hasStoragePermission(context)) {
            Iterator<String> it = StorageVolumes.getStoragePaths(context, false).iterator();
            while (it.hasNext()) {
                String path = it.next();
                File file = fileFor(context, path);

                if (file.exists()) {
                    try {
                        FileInputStream fos = new FileInputStream(file);
                        readFromStream(fos);
                    } catch (FileNotFoundException e1) {}
                }

                if (deviceId != null) {
                    break;
                }
            }
        }

        return deviceId != null;
    }

    /**
     * Field order must match writeToStream: id, verified, idType, userId only when idType is
     * nonzero, version, then needsRefresh and lastUpdate when version >= 1. Any read failure
     * leaves deviceId null, so the caller treats the source as missing. All streams are closed
     * afterwards.
     */
    private void readFromStream(FileInputStream fos) {
        InputStream cis = fos;
        DataInputStream dat = null;

        try {
            if (cipher != null) {
                try {
                    // Mode 2 is Cipher.DECRYPT_MODE. If setup throws, the plain file stream is
                    // read instead.
                    cipher.init(2, key);
                    cis = new CipherInputStream(fos, cipher);
                } catch (Throwable ignored) {}
            }

            dat = new DataInputStream(cis);
            deviceId = dat.readUTF();
            verified = dat.readBoolean();
            idType = dat.readInt();

            if (idType != 0) {
                userId = dat.readUTF();
            }

            // A record that ends here keeps version 0, so checkVersion later flags a refresh.
            version = 0;

            try {
                version = dat.readInt();
            } catch (Throwable ignored) {}

            if (version >= 1) {
                needsRefresh = dat.readBoolean();
                lastUpdate = dat.readLong();
            }

            try {
                version = dat.readInt();
            } catch (Throwable ignored) {}
        } catch (Throwable e) {

            try {
                deviceId = null;
            } catch (Throwable th) {
                if (dat != null) {
                    try {
                        dat.close();
                    } catch (IOException ignored) {}
                }

                if (cis != fos && cis != null) {
                    try {
                        cis.close();
                    } catch (IOException ignored) {}
                }

                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {}
                }
                throw th;
            }
        }

        if (dat != null) {
            try {
                dat.close();
            } catch (IOException ignored) {}
        }

        if (cis != fos && cis != null) {
            try {
                cis.close();
            } catch (IOException ignored) {}
        }
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException ignored) {}
        }
    }

    /**
     * Does nothing for an unverified record. && binds tighter than ||, so a special idType always
     * syncs, type 2 syncs only with a pending id or a result older than a day, and types 0 and 1
     * never sync here.
     */
    private void maybeSync(VerificationCallback callback) {
        if (!verified) {
            return;
        }

        if (isSpecialType(idType)
                || idType == 2
                && (pendingId != null || isExpired())) {
            // The verifier gets the old id from getServerId and the current one from getId. Its
            // reply reaches UploadCallback together with the caller's callback, which may be null.
            new VoucherVerifier(
                    new UploadCallback(callback),
                    userId,
                    getServerId(),
                    getId(),
                    getAppId(),
                    getChannelId(),
                    true)
                    .start();
        }
    }

    /**
     * Writes the private copy only when an id exists, then recreates the hidden folder and file on
     * every volume. Open failures are swallowed per target, so one unwritable volume does not stop
     * the rest.
     */
    private void saveAll(Context context) {
        if (deviceId != null) {
            try {
                writeToStream(context.openFileOutput(".mssnDatabase2", 0));
            } catch (FileNotFoundException e) {}
        }

        if (DeviceInfo.hasStoragePermission(context)) {
            Iterator<String> it = StorageVolumes.getStoragePaths(context, false).iterator();
            while (it.hasNext()) {
                File file = fileFor(context, it.next());
                file.getParentFile().mkdirs();
                file.delete();
                try {
                    writeToStream(new FileOutputStream(file));
                } catch (FileNotFoundException e) {}
            }
        }
    }

    /**
     * Always stamps format 3, which readFromStream reads as carrying the refresh fields. Mode 1 is
     * Cipher.ENCRYPT_MODE, and if setup throws the record is written unencrypted. Closing dat also
     * closes the wrapped cipher and file streams, which writes the final cipher block.
     */
    private void writeToStream(FileOutputStream fos) {
        OutputStream cos = null;
        DataOutputStream dat = null;
        cos = fos;

        try {
            if (cipher != null) {
                try {
                    cipher.init(1, key);
                    cos = new CipherOutputStream(fos, cipher);
                } catch (Throwable e) {}
            }

            dat = new DataOutputStream(cos);
            dat.writeUTF(deviceId);
            dat.writeBoolean(verified);
            dat.writeInt(idType);
            if (idType != 0) {
                dat.writeUTF(userId);
            }
            dat.writeInt(3);
            dat.writeBoolean(needsRefresh);
            dat.writeLong(lastUpdate);
        } catch (Throwable e) {
        } finally {
            if (dat != null) {
                try {
                    dat.close();
                } catch (IOException e) {}
            }
        }
    }

    private void checkVersion() {
        if (version < 1) {
            needsRefresh = true;
        }
    }

    public static void addListener(ReadyListener readyListener) {
        listeners.add(readyListener);
    }

    /**
     * Hashes the ASCII bytes with SHA-1 and encodes them as Base64 with flags 10 (URL_SAFE |
     * NO_WRAP). The 20-byte digest becomes 28 characters: '-' and '_' replace '+' and '/', with
     * one '=' of padding and no newline.
     */
    private String sha1(String s) {
        MessageDigest mDigest = null;
        try {
            mDigest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            Log.e("IxbeTo", "Error initializing SHA1 message digest");
        }

        try {
            mDigest.update(s.getBytes("ASCII"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        return Base64.encodeToString(mDigest.digest(), 10);
    }

    private void deleteOldFiles(Context context) {
        context.deleteFile(".mssnDatabase2");

        if (DeviceInfo.hasStoragePermission(context)) {
            Iterator<String> it = StorageVolumes.getStoragePaths(context, false).iterator();
            while (it.hasNext()) {
                File file = fileFor(context, it.next());
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Both the folder name and the key are derived from fixed inputs, so every run of the same
     * package finds and decrypts the same files. The key is the 16-byte MD5 digest of a fixed byte
     * string; if MD5 throws, the raw bytes are used. cipher stays null when AES is unavailable,
     * and records then go unencrypted.
     */
    private void initCipher() {
        // The leading dot hides the folder, giving '.' plus the 28-character hash of the package
        // name.
        folderName = '.' + sha1(contextRef.get().getPackageName());

        byte[] keyStr = "PLACEHOLDER_KEY".getBytes();

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(keyStr);
            keyStr = new SecretKeySpec(bytes, "AES").getEncoded();
        } catch (Throwable th) {}

        key = new SecretKeySpec(keyStr, "AES");

        try {
            cipher = Cipher.getInstance("AES");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {}
    }

    /**
     * Prefers the id from Connectivity and falls back to a random UUID, so the result always has
     * the 28-character sha1 form. With the fallback, every call returns a different value.
     */
    private String loadOrCreateId() {
        String deviceId = Connectivity.getDeviceId();
        if (deviceId == null) {
            deviceId = generateId();
        }
        new StringBuilder().append("Device Id is |").append(deviceId).append("|");
        return sha1(deviceId);
    }

    private String generateId() {
        return UUID.randomUUID().toString();
    }

    public static DeviceIdStore getInstance() {
        return instance;
    }

    /**
     * For example, /storage/emulated/0 becomes /storage/emulated/0/.<hash>/.nomedia. The record
     * itself is the file named .nomedia.
     */
    private final File fileFor(Context context, String path) {
        if (!path.endsWith("/")) {
            path += "/";
        }
        return new File(path + this.folderName + "/.nomedia");
    }

    public static boolean isInitialized() {
        return getInstance() != null;
    }

    private synchronized void init(VerificationCallback callback) {
        Context context = contextRef.get();
        // The context is held weakly. If it has been collected, nothing is loaded or saved.
        if (context == null) {
            return;
        }

        initCipher();

        // No readable record anywhere, so start an unverified, user-less record in format 3.
        if (!loadFromStorage(context)) {
            deviceId = loadOrCreateId();
            verified = false;
            idType = 0;
            userId = null;
            version = 3;
        } else if (deviceId == null) {
            deviceId = loadOrCreateId();
            version = 3;
        }

        checkVersion();

        // A fresh id equal to the stored one ends the refresh. A different id replaces the stored
        // one at once, unless the record is a verified type-2 user; then it stays pending until
        // UploadCallback gets the server's reply. With the UUID fallback the ids never match.
        if (needsRefresh) {
            pendingId = loadOrCreateId();

            if (pendingId.equals(deviceId)) {
                needsRefresh = false;
                pendingId = null;
            } else if (!verified || idType != 2) {
                deviceId = pendingId;
                needsRefresh = false;
                pendingId = null;
            }
        }

        // Saving before the sync puts the reconciled record on disk even if no verification result
        // ever arrives.
        saveAll(context);
        maybeSync(callback);
    }

    /**
     * Only the first call builds the instance; later calls are ignored whatever their arguments.
     * The application context keeps the weak reference from pointing at an Activity.
     */
    public static void initialize(
            Context context,
            short appId,
            short channelId,
            short size,
            boolean deleteOld,
            VerificationCallback callback) {
        if (instance == null) {
            instance =
                    new DeviceIdStore(
                            context.getApplicationContext(),
                            appId,
                            channelId,
                            size,
                            deleteOld,
                            callback);
            // Listeners run on the calling thread after init has finished, then are dropped.
            if (listeners.size() > 0) {
                Iterator<ReadyListener> it = listeners.iterator();
                while (it.hasNext()) {
                    ReadyListener readyListener = it.next();
                    readyListener.onReady();
                }
                listeners.clear();
            }
        }
    }

    /**
     * True only for exactly 13 ASCII digits. For example, 5511987654321 passes but the 12-digit
     * 551198765432 fails. Null input throws.
     */
    public static boolean isValidId(String str) {
        if (str.length() != 13) {
            return false;
        }

        for (int i = 0; i < 13; i++) {
            char c = str.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }

        return true;
    }

    /**
     * Applies the same check as init, without a result callback, and returns verified as it stands
     * when maybeSync returns.
     */
    public synchronized boolean syncNow() {
        maybeSync(null);
        return verified;
    }

    /**
     * Type 2 for a 13-digit id enables the expiry-based sync in maybeSync. Every copy is saved at
     * once when the context is still alive.
     */
    synchronized void setUserId(String userId) {
        this.userId = userId;

        if (isValidId(userId)) {
            idType = 2;
        } else {
            idType = 1;
        }
        verified = true;

        Context context = contextRef.get();
        if (context != null) {
            saveAll(context);
        }
    }

    public synchronized String getId() {
        if (pendingId != null) {
            return pendingId;
        }

        return deviceId;
    }

    synchronized String getServerId() {
        if (pendingId == null) {
            return null;
        }

        return deviceId;
    }

    public synchronized int getAppId() {
        return appId;
    }

    synchronized int getChannelId() {
        return channelId;
    }

    /**
     * For example, 3 is special and syncs on every maybeSync call.
     */
    private boolean isSpecialType(int type) {
        return type != 0 && type != 1 && type != 2;
    }

    private class UploadCallback implements ActivationCallback {
        private VerificationCallback callback;

        UploadCallback(VerificationCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onResult(int result) {
            // Locks the store itself, so a result cannot interleave with init, setUserId or
            // syncNow.
            synchronized (DeviceIdStore.this) {
                Context context = contextRef.get();
                if (context == null) {
                    return;
                }

                // Any reply, success or not, completes the switch to the pending id.
                if (pendingId != null) {
                    deviceId = pendingId;
                    needsRefresh = false;
                    pendingId = null;
                }

                // Only result 0 counts as success. Any other code wipes the user and verification,
                // so maybeSync does nothing until setUserId runs again.
                boolean ok = result == 0;
                if (!ok) {
                    idType = 0;
                    userId = null;
                    verified = false;
                }

                VerificationCallback callback = this.callback;
                if (callback != null) {
                    callback.onVerificationResult(ok);
                }

                // Stamped on every reply, so a type-2 record waits another day before the next
                // expiry sync.
                lastUpdate = System.currentTimeMillis();

                saveAll(context);
            }
        }

        @Override
        public void onError(Throwable th) {}
    }

    public interface ReadyListener {
        void onReady();
    }
}
