// Stand-in for the platform's exception helpers.
package net.sysaza.utilities.exceptions;

import java.util.ArrayList;
import java.util.List;

public final class NwExceptionUtils {

    private NwExceptionUtils() {
    }

    /** One line for the throwable and each of its causes, each followed by its frames. */
    public static List<String> prettyStackTrace(Throwable throwable) {
        final List<String> lines = new ArrayList<>();
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            lines.add((t == throwable ? "" : "Caused by: ") + t);
            for (StackTraceElement element : t.getStackTrace()) {
                lines.add("    at " + element);
            }
        }
        return lines;
    }
}
