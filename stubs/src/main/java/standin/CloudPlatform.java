// Outside service stand-in: the vendor's cloud account platform (sign-in). It knows which users have bound a
// cloud account, gives a bound user a one-time auth code for a target service, and checks such a code.
package standin;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CloudPlatform {
    private static final Set<Long> BOUND = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();

    private CloudPlatform() {
    }

    /** The user binds a cloud account (the binding page's step). */
    public static void bind(long userId) {
        BOUND.add(userId);
    }

    public static boolean isBound(long userId) {
        return BOUND.contains(userId);
    }

    /** A one-time code of the bound user for the target service; null when the user is not bound. */
    public static String authCode(String target, long userId) {
        if (!isBound(userId)) {
            return null;
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        CODES.put(code, String.valueOf(target));
        return code;
    }

    /** Whether the code was given for the target service; a code serves once. */
    public static boolean useCode(String code, String target) {
        return code != null && String.valueOf(target).equals(CODES.remove(code));
    }
}
