// Stand-in for the platform's checked exception.
package net.sysaza.utilities.exceptions;

import net.sysaza.utilities.NwServerLogger;

public class NwException extends Exception {

    public NwException(String message, Throwable cause) {
        super(message, cause);
    }

    public void writeToLog() {
        NwServerLogger.log(ErrorLogSeverity.ERROR, this::getMessage, this);
    }
}
