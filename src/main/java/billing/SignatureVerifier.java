/*
 * A stateless helper that tells whether a purchase's JSON came signed with the app's key. It
 * rebuilds the key and checks the signature in one call.
 */
package billing;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a store purchase's signature: SHA1withRSA over its JSON, against the app's Base64 X.509
 * RSA public key.
 */
public final class SignatureVerifier
{
    /**
     * No instances; everything is static.
     */
    private SignatureVerifier()
    {
    }

    public static boolean verify(String base64PublicKey, String signedData, String signature)
    {
        // A missing key, data or signature fails the check instead of throwing.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
            return false;
        try
        {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            // A malformed key, a bad signature or bad Base64 (Base64.decode throws
            // IllegalArgumentException) also counts as unverified, so callers only ever see true
            // or false.
            return false;
        }
    }
}
