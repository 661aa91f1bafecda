/*
 * Defines the unchecked exception that AppDynamicsUtils throws for controller calls that throw,
 * answer with an unexpected status, or return no metric values. Its nested codes give each failure
 * a resource bundle key and share one log severity. Both constructors turn the message arguments
 * into strings before passing them to NwRuntimeException.
 */
package net.sysaza.psr.appdynamicsmetrics;

import java.util.Arrays;
import java.util.Objects;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Runtime exception for failed calls to the AppDynamics controller; every error code in it logs at
 * the one shared severity below.
 */
public class AppDRuntimeException extends NwRuntimeException {

    /**
     * Every ErrorCode constant reads this one field, so changing it changes the severity of all
     * three codes at once.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.ERROR;

    public enum ErrorCode implements ErrorCodeBase {

        /**
         * The value is the resource bundle key, and it shows up as the message prefix; the tests
         * match messages that start with "APPD-003".
         */
        REQUEST_FAILED("APPD-001"),
        RESPONSE_NOT_SUCCESSFUL("APPD-002"),
        NO_METRIC_VALUES("APPD-003");

        private final String value;

        ErrorCode(String value) {
            this.value = value;
        }

        @Override
        public @NonNull String getResourceBundleKey() {
            return value;
        }

        @Override
        public @NonNull ErrorLogSeverity getErrorLogSeverity() {
            return AppDRuntimeException.errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // Inside the enum, getDeclaringClass() is ErrorCode; its own declaring class is
            // AppDRuntimeException, so the type is always "appdruntimeexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    public AppDRuntimeException(@NonNull ErrorCodeBase errorCode, @Nullable Object... args) {
        // A null array stays null, and each null element becomes "null"; for example (500, "app")
        // becomes ["500", "app"].
        super(errorCode, args != null ? Arrays.stream(args).map(Objects::toString).toArray(String[]::new) : null);
    }

    public AppDRuntimeException(@NonNull Throwable cause, @NonNull ErrorCodeBase errorCode, @Nullable Object... args) {
        super(cause, errorCode, args != null ? Arrays.stream(args).map(Objects::toString).toArray(String[]::new) : null);
    }
}
