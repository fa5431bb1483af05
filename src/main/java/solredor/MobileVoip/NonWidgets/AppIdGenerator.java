/*
 * Derives an app identity from the device's ANDROID_ID and the package name: generate hashes
 * "id:package" with SHA-256, hex-encodes the digest and returns it together with the package name
 * as a two-element list.
 */
package solredor.MobileVoip.NonWidgets;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Builds the app identity sent for number verification.
 */
public class AppIdGenerator {

    private final Context context;

    public AppIdGenerator(Context context) {
        this.context = context;
    }

    /**
     * @return element 0: lowercase hex SHA-256 of "ANDROID_ID:packageName"; element 1: the package name
     */
    public ArrayList<String> generate() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            // Without this, string concatenation would put the text "null" into the hashed input.
            androidId = "";
        }
        String packageName = context.getPackageName();
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256")
                    .digest((androidId + ":" + packageName).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked, so callers need no catch block.
            throw new IllegalStateException("SHA-256 not available", e);
        }
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Each byte becomes two lowercase hex digits, high nibble first; the masks drop sign
            // extension, so byte -1 (0xFF) gives "ff", and a 32-byte digest gives 64 characters.
            hex.append(Character.forDigit((b >> 4) & 0xF, 16));
            hex.append(Character.forDigit(b & 0xF, 16));
        }
        ArrayList<String> result = new ArrayList<>();
        result.add(hex.toString());
        result.add(packageName);
        return result;
    }
}
