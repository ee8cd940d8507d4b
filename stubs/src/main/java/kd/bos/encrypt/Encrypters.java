// Host platform stand-in: the host's encryption of stored secrets; an encoded text carries a
// marker so that it is encoded once.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {
    private static final String MARK = "{enc}";

    public static String encode(String text) {
        // This stub only puts Base64 text behind the marker, where the host encrypts the text.
        return MARK + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean isEncrypted(String text) {
        return text != null && text.startsWith(MARK);
    }
}
