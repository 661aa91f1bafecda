/*
 * Defines the unchecked exception that the performance-metric helpers throw. Its nested enum
 * supplies each error's resource-bundle key, a shared ERROR severity and an error type taken from
 * the enclosing class name. The constructors turn every argument into a string before passing it
 * to the base exception, together with the code and an optional cause.
 */
package net.sysaza.psr.performancemetrics;

import java.util.Arrays;
import java.util.Objects;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class PerformanceMetricRuntimeException extends NwRuntimeException {

    /**
     * Every constant in ErrorCode reports this single severity, so changing it changes all three
     * codes at once.
     */
    protected static final ErrorLogSeverity errorLogSeverity = ErrorLogSeverity.ERROR;

    public enum ErrorCode implements ErrorCodeBase {

        GET_REQUEST_FAILED("PM-001"),
        GET_RESPONSE_NOT_200("PM-002"),
        CALCULATE_METRIC_ERROR("PM-003");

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
            return PerformanceMetricRuntimeException.errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // The first getDeclaringClass yields ErrorCode and the second yields its enclosing
            // class, so the result is "performancemetricruntimeexception".
            return getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    public PerformanceMetricRuntimeException(@NonNull ErrorCodeBase errorCode, @Nullable Object... args) {
        // Objects::toString turns a null element into "null". Only a null array is passed on as
        // null; calling with no extra arguments gives an empty array.
        super(errorCode, args != null ? Arrays.stream(args).map(Objects::toString).toArray(String[]::new) : null);
    }

    public PerformanceMetricRuntimeException(@NonNull Throwable cause, @NonNull ErrorCodeBase errorCode, @Nullable Object... args) {
        super(cause, errorCode, args != null ? Arrays.stream(args).map(Objects::toString).toArray(String[]::new) : null);
    }
}
