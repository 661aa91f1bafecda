/*
 * Batch job error for the data gen job, built either from a caught exception or from a plain
 * message. From an exception it keeps the class name, message and formatted stack trace in the
 * annotated fields, which form the stored data.
 */
package net.sysaza.psr;

import java.io.Serializable;
import java.util.List;

import net.sysaza.batch.BatchJobError;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwExceptionUtils;

/**
 * PSR data gens job error.
 */
@NwDataEnabled
public final class PSRDataGenJobError implements BatchJobError, Serializable {

    static final String PSR_DATA_GEN_EXCEPTION_MESSAGE_KEY = "PSRDataGenExceptionMessage";

    @NwDataField(key = "PSRDataGenExceptionClass", type = NwDataFieldType.TEXT)
    private String className;

    @NwDataField(key = PSR_DATA_GEN_EXCEPTION_MESSAGE_KEY, type = NwDataFieldType.TEXT)
    private String message;

    @NwDataField(key = "PSRDataGenExceptionStackTrace", type = NwDataFieldType.TEXTAREA)
    private List<String> stackTrace;

    /**
     * Not annotated as a data field, so it is held only in memory. getThrowable returns null for
     * errors built from a message or with the no-argument constructor.
     */
    private Exception ex;

    public PSRDataGenJobError() {
    }

    PSRDataGenJobError(Exception ex) {
        this.ex = ex;

        // A null exception still yields a non-null message, and className and stackTrace stay
        // null.
        if (ex == null) {
            message = "Null throwable";
        } else {
            className = ex.getClass().getName();

            message = ex.getMessage();

            // An exception without a message gets a fixed placeholder, so getMessage is non-null
            // for every non-null exception.
            if (message == null) {
                message = "Throwable had a null message";
            }

            stackTrace = NwExceptionUtils.prettyStackTrace(ex);
        }
    }

    PSRDataGenJobError(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    Exception getThrowable() {
        return ex;
    }
}
