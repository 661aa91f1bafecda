// Stand-in for the platform's coded runtime exception: its message comes from the error type's bundle.
package net.sysaza.utilities.exceptions;

import java.util.Arrays;
import java.util.MissingResourceException;

import net.sysaza.utilities.NwMessageUtils;
import net.sysaza.utilities.NwServerLogger;

public class NwRuntimeException extends RuntimeException {

    private final ErrorCodeBase errorCode;
    private final String[] args;

    public NwRuntimeException(ErrorCodeBase errorCode, String[] args) {
        this(null, errorCode, args);
    }

    public NwRuntimeException(Throwable cause, ErrorCodeBase errorCode, String[] args) {
        super(cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    /**
     * The code's text from the bundle named by its error type, with the arguments filled in, then
     * the cause's message. Without such a text, the key and the arguments.
     */
    @Override
    public String getMessage() {
        final String key = errorCode.getResourceBundleKey();
        String text;
        try {
            text = key + " " + NwMessageUtils.getLocalizedMessage(null, errorCode.getErrorType(), key, args);
        } catch (MissingResourceException e) {
            text = key + " " + Arrays.toString(args);
        }
        return getCause() == null ? text : text + ": " + getCause().getMessage();
    }

    public void writeToLog() {
        NwServerLogger.log(errorCode.getErrorLogSeverity(), this::getMessage, this);
    }
}
