package net.sysaza.psr.appdynamicsmetrics.batch;

import java.util.List;

import net.sysaza.batch.BatchJobError;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.exceptions.NwExceptionUtils;

/**
 *  Wrapper class around exceptions thrown during AppD metrics extraction job execution. Breaks down exceptions into
 *  various fields to make them persistence friendly.
 */
@NwDataEnabled
public final class PSRAppDMetricsExtractionBatchJobError implements BatchJobError {

	@NwDataField(key = "ExceptionClass")
	private String className;

	@NwDataField(key = "ExceptionMessage")
	private String message;

	@NwDataField(key = "ExceptionStackTrace")
	private List<String> stackTrace;

	// Parameterless constructor for Data Layer initializer
	public PSRAppDMetricsExtractionBatchJobError() {
	}

    /**
     * For a null exception, only the message is set, and className and stackTrace stay null. A
     * null message is replaced with fixed text so the stored message is never null.
     */
    PSRAppDMetricsExtractionBatchJobError(Exception ex) {

        if (ex == null) {
            this.message = "Null exception";
        } else {
            this.className = ex.getClass().getName();
            this.message = (ex.getMessage() != null) ? ex.getMessage() : "Exception had a null message";
            this.stackTrace = NwExceptionUtils.prettyStackTrace(ex);
        }
    }

}
