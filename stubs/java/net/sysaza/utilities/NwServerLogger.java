// Stand-in for the platform's server log: writes to standard error.
package net.sysaza.utilities;

import java.util.function.Supplier;

import net.sysaza.utilities.exceptions.ErrorLogSeverity;

public final class NwServerLogger {

    private NwServerLogger() {
    }

    public static void info(Supplier<String> message, Throwable throwable) {
        log(ErrorLogSeverity.INFO, message, throwable);
    }

    public static void warning(Supplier<String> message, Throwable throwable) {
        log(ErrorLogSeverity.WARNING, message, throwable);
    }

    public static void log(ErrorLogSeverity severity, Supplier<String> message, Throwable throwable) {
        System.err.println("[" + severity + "] " + message.get()
            + (throwable == null ? "" : " (" + throwable.getClass().getSimpleName() + ")"));
    }
}
