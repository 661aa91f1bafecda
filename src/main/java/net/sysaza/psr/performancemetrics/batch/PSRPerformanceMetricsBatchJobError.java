/*
 * Captures an exception's class name, message and formatted stack trace in annotated fields under
 * fixed keys, so that a batch job context can store the failure. A null message is replaced with a
 * placeholder text.
 */
package net.sysaza.psr.performancemetrics.batch;

import java.util.List;

import net.sysaza.batch.BatchJobError;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.exceptions.NwExceptionUtils;

@NwDataEnabled
public final class PSRPerformanceMetricsBatchJobError implements BatchJobError {

    @NwDataField(key = "ExceptionClass")
    private String className;

    @NwDataField(key = "ExceptionMessage")
    private String message;

    @NwDataField(key = "ExceptionStackTrace")
    private List<String> stackTrace;


    /**
     * A public no-argument constructor that leaves all three fields null.
     */
    public PSRPerformanceMetricsBatchJobError() {
        //This code is intentionally empty
    }

    PSRPerformanceMetricsBatchJobError(Exception ex) {
        // With a null exception only the message is set; the class name and stack trace stay null.
        if (ex == null) {
            this.message = "Null exception";
        } else {
            this.className = ex.getClass().getName();
            this.message = ex.getMessage() != null ? ex.getMessage() : "Exception had a null message";
            this.stackTrace = NwExceptionUtils.prettyStackTrace(ex);
        }
    }
}
