package md.stellar.com.iap;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks purchase signatures and runs a network-based cheat heuristic. All literals below are
 * fixed.
 */
public class Security {
    private static final String TAG = "IAPStore/Security";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Hostnames are stored Base64-encoded and are only read through decode() when they are
     * checked.
     */
    private static final List<String> hostsToVerify = new ArrayList<String>() {{
        add("YW5kcm9pZC5jbGllbnRzLmdvb2dsZS5jb20=");
        add("bXRhbGsuZ29vZ2xlLmNvbQ==");
    }};

    /**
     * Address prefixes, also Base64-encoded. A resolved host whose address starts with one of them
     * is flagged.
     */
    private static final List<String> badPrefixes = new ArrayList<String>() {{
        add("MTI3Lg==");
    }};

    /**
     * Verifies that the data was signed with the given signature.
     *
     * @param base64PublicKey the base64-encoded public key to use for verifying.
     * @param signedData      the signed data
     * @param signature       the signature for the data
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        // A null or empty argument fails the check before the key is parsed.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }

        // A malformed key reaches the caller as an IOException rather than as a false return.
        PublicKey key = Security.generatePublicKey(base64PublicKey);
        return Security.verify(key, signedData, signature);
    }

    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IOException if the key specification is invalid
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            // Malformed Base64 throws IllegalArgumentException, which is not caught here and
            // propagates unchecked.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // The platform must provide RSA, so its absence is treated as fatal.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            Log.w(TAG, msg);
            throw new IOException(msg);
        }
    }

    /**
     * Verifies that the signature matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     *
     * @param publicKey  public key
     * @param signedData signed data
     * @param signature  signature
     * @return true if the data and signature match
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Base64 decoding failed.");
            return false;
        }
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // getBytes() uses the default charset, which is UTF-8 on Android. These bytes must
            // match the ones the signer used.
            sig.update(signedData.getBytes());
            if (!sig.verify(signatureBytes)) {
                Log.w(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            Log.w(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            Log.w(TAG, "Signature exception.");
        }
        // Key and signature errors end here as a failed check, not as an exception.
        return false;
    }

    // Resolves the known hosts; a blocked address prefix or a failed lookup counts as cheating.
    public static boolean cheatingDetected() {
        // Returns true on the first host that fails; later hosts are not checked. All hosts must
        // pass for false.
        for (String host : hostsToVerify) {
            try {
                String hostname = decode(host);
                Log.d(TAG, "Checking host " + hostname + " IP ...");
                // getByName gives a single address, so only that address is compared against the
                // prefixes.
                InetAddress address = InetAddress.getByName(hostname);
                String ip = address.getHostAddress();
                Log.d(TAG, "Host " + hostname + " has IP: " + ip);

                for (String prefix: badPrefixes) {
                    String prefString = decode(prefix);
                    // The match is a plain string prefix test on the textual address.
                    if (ip.startsWith(prefString)) {
                        Log.d(TAG, "heh. bad prefix '" + prefString + "' detected. cheater?");
                        return true;
                    }
                }
            }
            catch (Exception e) {
                Log.d(TAG, "Heh. error. Another cheater? %s", e);
                // A failed lookup also returns true, so a device with no network reports cheating.
                return true;
            }
        }

        Log.d(TAG, "Oh. Thanks for not cheating!");

        return false;
    }

    /**
     * Decodes Base64 into a UTF-8 string and throws IllegalArgumentException on malformed input.
     */
    private static String decode(String base64) throws UnsupportedEncodingException {
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        return new String(data, "UTF-8");
    }
}
