package zero.core.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application's global context: one store of values for the whole process, addressed by
 * path-like keys such as those of MessagingContextURIs.
 */
public final class GlobalContext {

    private static final Map<String, Object> values = new ConcurrentHashMap<>();

    private GlobalContext() {
    }

    /**
     * @return the value stored under key, or null
     */
    public static Object zget(String key) {
        return values.get(key);
    }

    /**
     * Stores value under key; a null value removes the key.
     */
    public static void zput(String key, Object value) {
        // ConcurrentHashMap refuses null values, so null removes the key instead. A null key
        // throws NullPointerException here and in zget.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

}
