// Stand-in for the platform's argument checks.
package net.sysaza.utilities;

import java.util.Collection;

public final class NwDebugUtils {

    private NwDebugUtils() {
    }

    /** Throws IllegalArgumentException for null, an empty text or an empty collection. */
    public static <T> T requireNonEmpty(T value, String message) {
        if (value == null || value instanceof CharSequence text && text.length() == 0
            || value instanceof Collection<?> collection && collection.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
