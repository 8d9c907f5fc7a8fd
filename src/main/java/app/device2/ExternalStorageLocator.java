/*
 * Returns the fixed /mnt/media path when it exists as a directory, and null otherwise.
 */
package app.device2;

import java.io.File;

public class ExternalStorageLocator {
    public static String findExternalStorage() {
        String path = "/mnt/media";
        String pathSDCard = null;
        File fileSDCard = new File(path);
        if (fileSDCard.exists() && fileSDCard.isDirectory()) {
            pathSDCard = path;
        }
        return pathSDCard;
    }
}
