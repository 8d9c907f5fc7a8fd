/*
 * Hashes the prefix, the trimmed input and the suffix as UTF-8 with SHA-1 and returns 40 lowercase
 * hex characters. It logs and returns null if the charset or the algorithm is unavailable.
 */
package ixbeto;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Hasher
{
    public static String sha1Salted(String prefix, String toHash, String suffix)
    {
        try
        {
            // Only the middle part is trimmed, and the prefix and suffix are used as given. A null
            // toHash throws.
            byte[] bytes = (prefix + toHash.trim() + suffix).getBytes("utf-8");

            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(bytes);
            bytes = digest.digest();

            return HexEncoder.toHex(bytes);
        }
        catch (UnsupportedEncodingException e)
        {
            Log.e("Digestive", "sha1", e);
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e("Digestive", "sha1", e);
        }
        return null;
    }
}
