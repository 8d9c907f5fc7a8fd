/*
 * Tracks cross-promotion offers for other apps: which offer was last shown, which were accepted,
 * and when the accepted one expires. The state lives in a singleton that initialize() builds and
 * load() fills from an app-private file. That file may be encrypted with AES and is rewritten
 * whole by saveState() after every change. The static checks combine remote configuration from
 * AppConfig, the install day and package-installed lookups to decide which offer to show.
 * acceptCurrentOffer() and syncOffer() then record an acceptance and later detect whether the
 * promoted app was removed before its offer expired.
 */
package app.billing;

import app.device.DeviceIdStore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import app.metrics.PremiumCardTracker;
import app.device2.DeviceInfo;
import config.AppConfig;
import app.install.InstallInfo;
import helpers.ImageUtils;

public class OfferManager {

    /**
     * File name under the app's internal files directory; its byte layout is fixed by writeState
     * and must be read back in the same order by readState.
     */
    private static final String STATE_FILE = ".msOfferAppData";

    /**
     * Volatile so the double-checked locking in initialize() publishes the reference; stays null
     * until initialize() runs, and every static method that calls getInstance() without
     * initialize() depends on an earlier call.
     */
    private static volatile OfferManager instance;

    /**
     * Written by checkOfferValid() on each syncOffer() call with the latest validity result.
     */
    private static boolean offerValid = false;

    /**
     * Per-offer acceptance flags; once a flag is true the matching shouldOffer method returns
     * false, so that offer is never proposed again.
     */
    private boolean officeAccepted;

    private boolean fileCommanderAccepted;

    private boolean quickPdfAccepted;

    private boolean mediaAccepted;

    private boolean translatorAccepted;

    /**
     * Offer last chosen for display and not yet accepted; held as the string "null" instead of a
     * Java null so writeUTF can persist it, and getLastOffer() maps it back.
     */
    private String lastOffer;

    /**
     * Accepted offer whose expiry and install state syncOffer() watches; uses the same "null"
     * sentinel as lastOffer.
     */
    private String currentOffer;

    /**
     * Day number on the DeviceInfo.getCurrentDay() scale after which currentOffer counts as
     * expired.
     */
    private int expiryTime;

    /**
     * Left null if Cipher.getInstance fails, in which case the state is read and written as plain
     * bytes.
     */
    private Cipher c;

    private SecretKeySpec key;

    private OfferManager() {

    }

    /**
     * Returns false when the file does not exist yet, which makes load() write a fresh default
     * file.
     */
    private boolean loadState(Context context) {
        boolean loaded = false;
        try {
            FileInputStream fs = context.openFileInput(STATE_FILE);
            loaded = readState(context, fs);
        } catch (FileNotFoundException e) {
            // not loaded
        }
        return loaded;
    }

    /**
     * Decodes the state in exactly the order writeState encodes it; a field that fails to read
     * keeps its old value and marks the load as failed.
     */
    private boolean readState(Context context, FileInputStream fs) {
        boolean loaded = true;
        InputStream is = null;
        DataInputStream ds = null;
        try {
            is = fs;

            try {
                // If init throws, `is` stays the raw file stream and the bytes are read
                // unencrypted, which only gives correct values if they were also written
                // unencrypted.
                if (c != null) {
                    c.init(Cipher.DECRYPT_MODE, key);
                    is = new CipherInputStream(fs, c);
                }
            } catch (Throwable t) {
                // ignored
            }

            ds = new DataInputStream(is);

            try {
                officeAccepted = ds.readBoolean();
            } catch (Exception e) {
                loaded = false;
            }
            try {
                fileCommanderAccepted = ds.readBoolean();
            } catch (Exception e) {
                loaded = false;
            }
            try {
                mediaAccepted = ds.readBoolean();
            } catch (Exception e) {
                loaded = false;
            }
            try {
                quickPdfAccepted = ds.readBoolean();
            } catch (Exception e) {
                loaded = false;
            }
            try {
                // saveState is false here because persisting would reopen STATE_FILE for writing
                // while it is still being read.
                setLastOffer(ds.readUTF(), false, context);
            } catch (Exception e) {
                loaded = false;
            }
            try {
                setCurrentOffer(ds.readUTF(), false, context);
            } catch (Exception e) {
                loaded = false;
            }
            try {
                expiryTime = ds.readInt();
            } catch (Exception e) {
                loaded = false;
            }
            try {
                translatorAccepted = ds.readBoolean();
            } catch (Exception e) {
                // reaching the end of the file here counts as loaded
                loaded = e instanceof EOFException;
            }
        } finally {
            // Closing ds also closes the streams it wraps; the two later closes cover the cases
            // where ds or the cipher stream was never created.
            try {
                if (ds != null) {
                    ds.close();
                }
            } catch (IOException e) {
                // ignored
            }
            try {
                if (is != fs && is != null)
                    is.close();
            } catch (IOException e) {
                // ignored
            }
            try {
                if (fs != null) {
                    fs.close();
                }
            } catch (IOException e){
                // ignored
            }
        }
        return loaded;
    }

    /**
     * Sets the flag back to false in default shared preferences; apply() writes it asynchronously,
     * so the call returns before the value reaches disk.
     */
    private static void resetUninstallLog(Context ctx) {
        SharedPreferences gp = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor ed = gp.edit();
        ed.putBoolean("accepted-app-uninstall-logged", false);
        ed.apply();
    }

    private void saveState(Context context) {
        try {
            // Mode 0 is Context.MODE_PRIVATE, which truncates and replaces the previous file
            // instead of appending.
            FileOutputStream fs = context.openFileOutput(STATE_FILE, 0);
            writeState(fs);
        } catch (FileNotFoundException e) {
            // not saved
        }
    }

    /**
     * Layout: four booleans (office, file commander, media, quick PDF), lastOffer and currentOffer
     * as modified UTF-8, expiryTime as a 4-byte int, then the translator boolean last.
     */
    private void writeState(FileOutputStream fs) {
        OutputStream os = null;
        DataOutputStream ds = null;
        try {
            os = fs;

            try {
                if (c != null) {
                    c.init(Cipher.ENCRYPT_MODE, key);
                    // A CipherOutputStream holds back the final block until it is closed, so the
                    // close in the finally section is what completes the encrypted file.
                    os = new CipherOutputStream(fs, c);
                }
            } catch (Throwable t) {
                // ignored
            }

            ds = new DataOutputStream(os);
            try {
                ds.writeBoolean(officeAccepted);
            } catch (Exception e) {
                // nothing to do
            }
            try {
                ds.writeBoolean(fileCommanderAccepted);
            } catch (Exception e) {
                // nothing to do
            }
            try {
                ds.writeBoolean(mediaAccepted);
            } catch (Exception e) {
                // nothing to do
            }
            try {
                ds.writeBoolean(quickPdfAccepted);
            } catch (Exception e) {
                // nothing to do
            }
            try {
                // writeUTF throws on a null string, which is why the setters replace null with the
                // "null" sentinel before it reaches here.
                ds.writeUTF(lastOffer);
            } catch (Exception e) {
                // nothing to do
            }
            try {
                ds.writeUTF(currentOffer);
            } catch (Exception e) {
                // nothing to do
            }
            try {
                ds.writeInt(expiryTime);
            } catch (Exception e) {
                // nothing to do
            }
            try {
                // Kept last so readState can accept a file that ends just before this value.
                ds.writeBoolean(translatorAccepted);
            } catch (Exception e) {
                // nothing to do
            }
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
            } catch (IOException e) {
                // ignored
            }
            try {
                if (os != fs && os != null) {
                    os.close();
                }
            } catch (IOException e) {
                // ignored
            }
            try {
                if (fs != null) {
                    fs.close();
                }
            } catch (IOException e){
                // ignored
            }
        }
    }

    /**
     * Returns the URL-safe Base64 form of the SHA-1 of the input's ASCII bytes; for example, the
     * 20-byte digest becomes 28 characters, the last of which is a single '=' because NO_PADDING
     * is not set.
     */
    private String hashString(final String in) {

        // 1 - get digest engine
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException nsae) {
            Log.e("IxbeTo", "Error initializing SHA1 message digest");
        }

        // 2 - convert string to byte array
        byte[] source = null;
        try {
            // Characters outside ASCII are encoded as '?', so inputs that differ only in such
            // characters hash the same.
            source = in.getBytes("ASCII");
            digest.update(source);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // 3 - compute digest - returns 160-bit digest
        byte[] byteDigest = digest.digest();

        // 4 - convert to string
        String result = Base64.encodeToString(byteDigest, Base64.URL_SAFE | Base64.NO_WRAP);
        return result;
    }

    /**
     * Sets the last shown offer to accepted.
     *
     * @param context android context used for getting package manager
     * @return True if the offer has not been accepted before. False otherwise.
     */
    public static boolean acceptCurrentOffer(Context context) {
        // Initializes first because this can be the first call into the class, and getInstance()
        // would otherwise return null.
        OfferManager.initialize(context);

        boolean accepted = false;
        String lastOffer = OfferManager.getInstance().getLastOffer();
        // only accept an offer whose app is installed
        if (lastOffer != null && OfferManager.isOfferValid(context, lastOffer)) {
            // Unknown keys match no case and leave accepted false; a case also stays false when
            // that offer was accepted before, so repeat calls return false.
            switch (lastOffer) {
                case "file_commander":
                    if (!OfferManager.getInstance().getFileCommanderAccepted()) {
                        // Passing true for saveState persists once; the setter also makes this the
                        // current offer, sets its expiry day and clears lastOffer.
                        OfferManager.getInstance().setFileCommanderAccepted(true, true, context);
                        PremiumCardTracker.logEvent(context, "Offer_Accepted_File_Commander");
                        accepted = true;
                    }
                    break;
                case "media":
                    if (!OfferManager.getInstance().getMediaAccepted()) {
                        OfferManager.getInstance().setMediaAccepted(true, true, context);
                        PremiumCardTracker.logEvent(context, "Offer_Accepted_Media");
                        accepted = true;
                    }
                    break;
                case "office":
                    if (!OfferManager.getInstance().getOfficeAccepted()) {
                        OfferManager.getInstance().setOfficeAccepted(true, true, context);
                        PremiumCardTracker.logEvent(context, "Offer_Accepted_Office");
                        accepted = true;
                    }
                    break;
                case "quick_pdf_scanner":
                    if (!OfferManager.getInstance().getQuickPdfAccepted()) {
                        OfferManager.getInstance().setQuickPdfAccepted(true, true, context);
                        PremiumCardTracker.logEvent(context, "Offer_Accepted_Quick_PDF");
                        accepted = true;
                    }
                    break;
                case "translator":
                    if (!OfferManager.getInstance().getTranslatorAccepted()) {
                        OfferManager.getInstance().setTranslatorAccepted(true, true, context);
                        PremiumCardTracker.logEvent(context, "Offer_Accepted_Translator");
                        accepted = true;
                    }
                    break;
            }
        }
        // whenever an offer is accepted, the uninstall logging can be done again
        if (accepted) {
            resetUninstallLog(context);
        }
        return accepted;
    }

    /**
     * Double-checked locking: the unsynchronized null test keeps later calls cheap, and the second
     * test inside the lock stops two threads from each creating and loading an instance.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            synchronized (OfferManager.class) {
                if (instance == null) {
                    instance = new OfferManager();
                    instance.load(context);
                }
            }
        }
    }

    /**
     * Builds the AES key and cipher used by readState and writeState; it must run before any load
     * or save so both directions share one key.
     */
    private void initCipher(Context context) {
        String packageName = context.getPackageName();
        String hashedPackageName = hashString(packageName);
        String keyName = "." + hashedPackageName;
        byte[] keyBytes =   {'K','E','Y','_','P','L','A','C','E','H','O','L','D','E','R'};
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // MD5 yields 16 bytes, which makes a 128-bit AES key.
            byte[] digested = digest.digest(keyBytes);
            SecretKeySpec tmpKey = new SecretKeySpec(digested, "AES");
            keyBytes = tmpKey.getEncoded();
        } catch (Throwable t) {
            // ignored
        }
        // If the digest step threw, keyBytes is still the literal array and is used as the key as
        // it stands.
        key = new SecretKeySpec(keyBytes, "AES");
        try {
            // With no mode or padding named, the provider's default transformation for AES is
            // used; encryption and decryption both go through this one object, so they agree.
            c = Cipher.getInstance("AES");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            // ignored
        }
    }

    /**
     * Returns the offer to display: the stored lastOffer if there is one, else the first
     * configured offer that passes its shouldOffer check, else null; it does not store what it
     * picks.
     */
    public static String getActiveOffer(Context context) {
        String activeOffer;
        String lastOffer = OfferManager.getInstance().getLastOffer();

        // check if there is a new offer, only if there isn't one available currently
        if (lastOffer == null) {

            String validOfferNames = AppConfig.getOfferNames();
            String[] validOffers = null;
            if (!TextUtils.isEmpty(validOfferNames)) {
                // Offer names are dash-separated, so "media-office" yields {"media", "office"} and
                // media is checked first.
                validOffers = validOfferNames.split("-");
            }

            // Both the deviceId and the validOffers must be initialized.
            if (DeviceIdStore.getInstance() != null && validOffers != null) {
                int installTime = InstallInfo.getInstallTime(context);

                // Configuration order decides priority; each pass tests only the shouldOffer
                // method whose name equals the current entry.
                for (String validOffer : validOffers) {
                    if (validOffer.equals("translator") && OfferManager.shouldOfferTranslator(context, validOfferNames, installTime)) {
                        return "translator";
                    }
                    if (validOffer.equals("quick_pdf_scanner") && OfferManager.shouldOfferQuickPdf(context, validOfferNames, installTime)) {
                        return "quick_pdf_scanner";
                    }
                    if (validOffer.equals("office") && OfferManager.shouldOfferOffice(context, validOfferNames, installTime)) {
                        return "office";
                    }
                    if (validOffer.equals("file_commander") && OfferManager.shouldOfferFileCommander(context, validOfferNames, installTime)) {
                        return "file_commander";
                    }
                    if (validOffer.equals("media") && OfferManager.shouldOfferMedia(context, validOfferNames, installTime)) {
                        return "media";
                    }
                }
            }
        }

        // A stored lastOffer is returned without re-checking eligibility or install state.
        activeOffer = lastOffer;
        return activeOffer;
    }

    public static OfferManager getInstance() {
        return instance;
    }

    /**
     * With a null context nothing is loaded and the fields keep their Java defaults, so
     * getLastOffer() and getCurrentOffer() return null.
     */
    private void load(Context context) {
        if (context == null) {
            return;
        }
        initCipher(context);
        // On a missing or partly unreadable file, every field is reset and a complete default file
        // is written so the next start reads cleanly.
        if (!loadState(context)) {
            officeAccepted = false;
            fileCommanderAccepted = false;
            quickPdfAccepted = false;
            mediaAccepted = false;
            translatorAccepted = false;
            setLastOffer(null, false, context);
            setCurrentOffer(null, false, context);
            expiryTime = 0;
            saveState(context);
        }
    }

    /**
     * True only when an offer has been accepted and its app is currently installed; also stores
     * the result in the static offerValid.
     */
    private static boolean checkOfferValid(Context context) {
        boolean offerValid;

        String currentOffer = OfferManager.getInstance().getCurrentOffer();
        if (currentOffer != null && OfferManager.isOfferValid(context, currentOffer)) {
            offerValid = true;
        } else {
            offerValid = false;
        }
        OfferManager.offerValid = offerValid;
        return offerValid;
    }

    /**
     * offer must not be null, since a switch on a null String throws; callers check for null
     * first. Keys outside the five known ones give false.
     */
    public static boolean isOfferValid(Context context, String offer) {
        boolean res = false;
        switch (offer) {
            case "file_commander":
                res = isFileCommanderInstalled(context);
                break;
            case "media":
                res = isMediaInstalled(context);
                break;
            case "office":
                res = isOfficeInstalled(context);
                break;
            case "quick_pdf_scanner":
                res = isQuickPdfInstalled(context);
                break;
            case "translator":
                res = isTranslatorInstalled(context);
                break;
            default:
                res = false;
        }
        return res;
    }

    /**
     * Returns false until the DeviceIdStore singleton exists; otherwise defers to canShowOffer
     * with the install day.
     */
    public static boolean shouldShowOffer(Context context) {
        if (DeviceIdStore.getInstance() != null) {
            int installTime = InstallInfo.getInstallTime(context);
            return OfferManager.canShowOffer(context, installTime);
        }
        return false;
    }

    /**
     * True when ads are configured and at least one offer is still eligible.
     */
    public static boolean canShowOffer(Context context, int installTime) {
        OfferManager.initialize(context);

        boolean result;

        boolean adsConfigured = ImageUtils.isAdsConfigured(context);

        String offerNames = AppConfig.getOfferNames();

        // Short-circuit evaluation stops at the first eligible offer, so package lookups for later
        // offers are skipped.
        result = adsConfigured && (OfferManager.shouldOfferOffice(context, offerNames, installTime) || OfferManager.shouldOfferFileCommander(context, offerNames, installTime) || OfferManager.shouldOfferQuickPdf(context, offerNames, installTime) || OfferManager.shouldOfferTranslator(context, offerNames, installTime) || OfferManager.shouldOfferMedia(context, offerNames, installTime));
        return result;
    }

    /**
     * Eligible when the name is configured, the remote day count from AppConfig.isTrialActive2()
     * is positive, installDay is -1 or above that count, and the offer is neither accepted nor
     * installed; with a count of 7, installDay 8 qualifies and installDay 7 does not.
     */
    public static boolean shouldOfferFileCommander(Context context, String offerNames, int installDay) {
        boolean result = false;
        // contains() is a substring test on the raw config string, and offerNames must be
        // non-null.
        if (offerNames.contains("file_commander")) {
            long remoteLegacyDays = AppConfig.isTrialActive2();
            if (remoteLegacyDays > 0 && (installDay == -1 || installDay > remoteLegacyDays)) {
                result = !OfferManager.getInstance().getFileCommanderAccepted() && !OfferManager.isFileCommanderInstalled(context);
            }
        }
        return result;
    }

    /**
     * Same eligibility rule as shouldOfferFileCommander, with the day count from
     * AppConfig.isAdsEnabled2() and the media flag and install check.
     */
    public static boolean shouldOfferMedia(Context context, String offerNames, int installDay) {
        boolean result = false;
        if (offerNames.contains("media")) {
            long remoteLegacyDays = AppConfig.isAdsEnabled2();
            if (remoteLegacyDays > 0 && (installDay == -1 || installDay > remoteLegacyDays)) {
                result = !OfferManager.getInstance().getMediaAccepted() && !OfferManager.isMediaInstalled(context);
            }
        }
        return result;
    }

    /**
     * Same eligibility rule, with the day count from AppConfig.isLoggedIn2() and the office flag
     * and install check.
     */
    public static boolean shouldOfferOffice(Context context, String offerNames, int installDay) {
        boolean result = false;
        if (offerNames.contains("office")) {
            long remoteLegacyDays = AppConfig.isLoggedIn2();
            if (remoteLegacyDays > 0 && (installDay == -1 || installDay > remoteLegacyDays)) {
                result = !OfferManager.getInstance().getOfficeAccepted() && !OfferManager.isOfficeInstalled(context);
            }
        }
        return result;
    }

    /**
     * Same eligibility rule, with the day count from AppConfig.isLegacyMode() and the quick PDF
     * flag and install check.
     */
    public static boolean shouldOfferQuickPdf(Context context, String offerNames, int installDay) {
        boolean result = false;
        if (offerNames.contains("quick_pdf_scanner")) {
            long remoteLegacyDays = AppConfig.isLegacyMode();
            if (remoteLegacyDays > 0 && (installDay == -1 || installDay > remoteLegacyDays)) {
                result = !OfferManager.getInstance().getQuickPdfAccepted() && !OfferManager.isQuickPdfInstalled(context);
            }
        }
        return result;
    }

    /**
     * Same eligibility rule, with AppConfig.getRetentionDays() as the threshold and the translator
     * flag and install check.
     */
    public static boolean shouldOfferTranslator(Context context, String offerNames, int installDay) {
        boolean result = false;
        if (offerNames.contains("translator")) {
            long retentionDays = AppConfig.getRetentionDays();
            if (retentionDays > 0 && (installDay == -1 || installDay > retentionDays)) {
                result = !OfferManager.getInstance().getTranslatorAccepted() && !OfferManager.isTranslatorInstalled(context);
            }
        }
        return result;
    }

    /**
     * True if any one of the listed package names is installed; the other install checks work the
     * same way.
     */
    public static boolean isFileCommanderInstalled(Context context) {
        return DeviceInfo.isPackageInstalled(context, "com.fenlerel.fileman")
                || DeviceInfo.isPackageInstalled(context, "com.fenlerel.fileman.dcm")
                || DeviceInfo.isPackageInstalled(context, "com.fenlerel.fileman.mobiron")
                || DeviceInfo.isPackageInstalled(context, "com.fenlerel.fileman.sonychina")
                || DeviceInfo.isPackageInstalled(context, "com.fenlerel.fileman.maxwell");
    }

    public static boolean isMediaInstalled(Context context) {
        return DeviceInfo.isPackageInstalled(context, "com.fenlerel.ubreader_west");
    }

    public static boolean isOfficeInstalled(Context context) {
        return DeviceInfo.isPackageInstalled(context, "com.fenlerel.office")
                || DeviceInfo.isPackageInstalled(context, "com.fenlerel.editor.office_registered")
                || DeviceInfo.isPackageInstalled(context, "com.fenlerel.editor.office_with_reg");
    }

    public static boolean isQuickPdfInstalled(Context context) {
        return DeviceInfo.isPackageInstalled(context, "com.fenlerel.mobiscanner")
                || DeviceInfo.isPackageInstalled(context, "com.fenlerel.mobiscannerpro");
    }

    public static boolean isTranslatorInstalled(Context context) {
        return DeviceInfo.isPackageInstalled(context, "com.fenlerel.ixbeto.embedded.wireless.svcon.tlen.full");
    }

    /**
     * Reports whether the accepted offer is still live: accepted, not past its expiry day, and its
     * app installed.
     */
    public static boolean syncOffer(Context context) {
        initialize(context);
        String currentOffer = OfferManager.getInstance().getCurrentOffer();
        boolean isExpired = OfferManager.getInstance().isOfferExpired();
        boolean isValid = checkOfferValid(context);

        // check if user likely uninstalled the app
        if (currentOffer != null && !isExpired && !isValid) {
            PremiumCardTracker.logUninstallOffer(context, currentOffer);
        }

        return (currentOffer != null && !isExpired && isValid);
    }

    public boolean getFileCommanderAccepted() {
        return fileCommanderAccepted;
    }

    public boolean getMediaAccepted() {
        return mediaAccepted;
    }

    public boolean getOfficeAccepted() {
        return officeAccepted;
    }

    public boolean getQuickPdfAccepted() {
        return quickPdfAccepted;
    }

    public boolean getTranslatorAccepted() {
        return translatorAccepted;
    }

    /**
     * Stores null as the "null" sentinel so writeUTF never receives null; pass saveState false
     * while several fields change and save once at the end.
     */
    public void setCurrentOffer(String offerName, boolean saveState, Context context) {
        currentOffer = offerName != null? offerName : "null";
        if (saveState) {
            saveState(context);
        }
    }

    /**
     * Passing false only clears the flag; currentOffer, expiryTime and lastOffer are left as they
     * were.
     */
    public void setFileCommanderAccepted(boolean accepted, boolean saveState, Context context) {
        fileCommanderAccepted = accepted;
        if (fileCommanderAccepted) {
            setCurrentOffer("file_commander", false, context);
            int remoteDays = AppConfig.isTrialActive2();
            // Example: accepted on day 100 with a remote count of 14 gives expiryTime 114.
            expiryTime = DeviceInfo.getCurrentDay() + remoteDays;
            // Clearing lastOffer lets getActiveOffer pick a new offer on its next call.
            setLastOffer(null, false, context);
        }
        if (saveState) {
            saveState(context);
        }
    }

    public void setMediaAccepted(boolean accepted, boolean saveState, Context context) {
        mediaAccepted = accepted;
        if (mediaAccepted) {
            setCurrentOffer("media", false, context);
            int remoteDays = AppConfig.isAdsEnabled2();
            expiryTime = DeviceInfo.getCurrentDay() + remoteDays;
            setLastOffer(null, false, context);
        }
        if (saveState) {
            saveState(context);
        }
    }

    public void setOfficeAccepted(boolean accepted, boolean saveState, Context context) {
        officeAccepted = accepted;
        if (officeAccepted) {
            setCurrentOffer("office", false, context);
            int remoteDays = AppConfig.isLoggedIn2();
            expiryTime = DeviceInfo.getCurrentDay() + remoteDays;
            setLastOffer(null, false, context);
        }
        if (saveState) {
            saveState(context);
        }
    }

    public void setQuickPdfAccepted(boolean accepted, boolean saveState, Context context) {
        quickPdfAccepted = accepted;
        if (quickPdfAccepted) {
            setCurrentOffer("quick_pdf_scanner", false, context);
            int remoteDays = AppConfig.isLegacyMode();
            expiryTime = DeviceInfo.getCurrentDay() + remoteDays;
            setLastOffer(null, false, context);
        }
        if (saveState) {
            saveState(context);
        }
    }

    public void setTranslatorAccepted(boolean accepted, boolean saveState, Context context) {
        translatorAccepted = accepted;
        if (translatorAccepted) {
            setCurrentOffer("translator", false, context);
            int remoteDays = AppConfig.getRetentionDays();
            expiryTime = DeviceInfo.getCurrentDay() + remoteDays;
            setLastOffer(null, false, context);
        }
        if (saveState) {
            saveState(context);
        }
    }

    public void setLastOffer(String lastOffer, boolean saveState, Context context) {
        this.lastOffer = lastOffer != null? lastOffer : "null";
        if (saveState) {
            saveState(context);
        }
    }

    /**
     * Turns the "null" sentinel back into a Java null; an offer literally named "null" would read
     * back as null too.
     */
    public String getCurrentOffer() {
        String res = currentOffer;
        if ("null".equals(res)) {
            res = null;
        }
        return res;
    }

    public int getExpiryTime() {
        return expiryTime;
    }

    public String getLastOffer() {
        String res = lastOffer;
        if ("null".equals(res)) {
            res = null;
        }
        return res;
    }

    /**
     * Always false when no offer is current; with expiryTime 114 the offer is still live on day
     * 114 and expired from day 115, since the test is strictly greater.
     */
    public boolean isOfferExpired() {
        int expiryTime = getExpiryTime();
        int currentTime = DeviceInfo.getCurrentDay();

        // an accepted offer is expired once the current day is past its expiry day
        return (getCurrentOffer() != null && currentTime > expiryTime);
    }
}
