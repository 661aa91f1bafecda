// Stand-in for the platform's AWS utilities exception.
package net.sysaza.utilities.aws;

import java.util.Arrays;
import java.util.Objects;

import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

public class AwsUtilitiesRuntimeException extends NwRuntimeException {

    public enum ErrorCode implements ErrorCodeBase {
        CF_TEMPLATE_NOT_FOUND("AWS-001"),
        STACK_ALREADY_EXISTS("AWS-002"),
        STACK_NOT_FOUND("AWS-003"),
        SECRET_NOT_FOUND("AWS-004");

        private final String value;

        ErrorCode(String value) {
            this.value = value;
        }

        @Override
        public String getResourceBundleKey() {
            return value;
        }

        @Override
        public ErrorLogSeverity getErrorLogSeverity() {
            return ErrorLogSeverity.ERROR;
        }

        @Override
        public String getErrorType() {
            return "awsutilitiesruntimeexception";
        }
    }

    public AwsUtilitiesRuntimeException(ErrorCode errorCode, Object[] args) {
        super(errorCode, Arrays.stream(args).map(Objects::toString).toArray(String[]::new));
    }
}
