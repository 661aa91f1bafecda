/*
 * Defines the unchecked exception used across the PSR code, together with the catalogue of error
 * codes it can carry. Each code pairs a resource-bundle key of the form "PSR-nnn" with a log
 * severity. Both constructors turn arbitrary message arguments into strings before passing them to
 * NwRuntimeException, so callers can pass names, numbers or objects directly.
 */
package net.sysaza.psr;

import java.util.Arrays;
import java.util.Objects;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class PSRRuntimeException extends NwRuntimeException {

    /**
     * The keys fall in two groups: the PSR-0xx codes cover stack instances, definitions and test
     * runs, and the PSR-1xx codes cover metric extraction. The key strings must stay unique
     * because they are what getResourceBundleKey returns.
     */
    public static enum ErrorCode implements ErrorCodeBase {

        ILLEGAL_INSTANCE_NAME("PSR-001", ErrorLogSeverity.INFO),
        ILLEGAL_STATUS("PSR-002", ErrorLogSeverity.ERROR),
        QUERY_KEY_MISSING("PSR-003", ErrorLogSeverity.ERROR),
        STACK_INSTANCE_MISSING("PSR-006", ErrorLogSeverity.WARNING),
        OTHER_EXCEPTION("PSR-007", ErrorLogSeverity.ERROR),
        NULL_PARAMS("PSR-008", ErrorLogSeverity.WARNING),
        BLANK_INSTANCE_NAME("PSR-010", ErrorLogSeverity.WARNING),
        ILLEGAL_STATUS_FOR_DELETE("PSR-011", ErrorLogSeverity.INFO),
        STACK_DEFINITION_MISSING("PSR-012", ErrorLogSeverity.WARNING),

        ILLEGAL_STATUS_FOR_TEST_RUN("PSR-013", ErrorLogSeverity.INFO),
        TEST_RUN_MISSING("PSR-014", ErrorLogSeverity.WARNING),

        NEXTBOT_SERVER_BUILD_MISSING("PSR-015", ErrorLogSeverity.WARNING),

        /**
         * Metric-extraction failures all log at ERROR, unlike several of the lookup codes above,
         * which log at INFO or WARNING.
         */
        METRIC_EXTRACT_PSR_TEST_RUN_INVALID_STATUS("PSR-101", ErrorLogSeverity.ERROR),
        METRIC_EXTRACT_PSR_TEST_RUN_AUTO_JOB_MISSING_STATUS("PSR-102", ErrorLogSeverity.ERROR),
        METRIC_EXTRACT_AUTOMATION_JOB_NOT_FOUND("PSR-103", ErrorLogSeverity.ERROR),
        METRIC_EXTRACT_STACK_INSTANCE_MISSING_SERVER_IDS("PSR-104", ErrorLogSeverity.ERROR),
        ;

        private final String value;
        private final ErrorLogSeverity errorLogSeverity;

        private ErrorCode(final String value, final ErrorLogSeverity errorLogSeverity) {
            this.value = value;
            this.errorLogSeverity = errorLogSeverity;
        }

        @Override
        public @NonNull String getResourceBundleKey() {
            return this.value;
        }

        @Override
        public @NonNull ErrorLogSeverity getErrorLogSeverity() {
            return this.errorLogSeverity;
        }

        @Override
        public @NonNull String getErrorType() {
            // For a constant, getDeclaringClass() yields ErrorCode, and its enclosing class is
            // PSRRuntimeException, so every code reports the type "psrruntimeexception".
            return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
        }
    }

    public PSRRuntimeException(final @NonNull ErrorCodeBase errorCode, final @Nullable Object... args) {
        // A null args array stays null. Otherwise each element goes through Objects::toString, so
        // a null element becomes the text "null" rather than causing a failure; calling with no
        // arguments gives an empty array, not null.
        super(errorCode, args != null ? Arrays.stream(args).map(Objects::toString).toArray(String[]::new) : null);
    }

    public PSRRuntimeException(final @NonNull Throwable cause, final @NonNull ErrorCodeBase errorCode,
            final @Nullable Object... args) {
        // Same argument conversion as the other constructor, with the underlying cause kept for
        // chaining.
        super(cause, errorCode, args != null ? Arrays.stream(args).map(Objects::toString).toArray(String[]::new) : null);
    }

}
