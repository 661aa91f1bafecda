/*
 * Holds the inputs for one performance-metrics job as annotated fields under fixed keys: the test
 * run name, the stack instance name, a related automation job id and a summary text. The
 * three-argument constructor derives the summary from the run name. The job reads the run and
 * stack names, and its notification message comes from getSummary.
 */
package net.sysaza.psr.performancemetrics.batch;

import net.sysaza.batch.SerialBatchJobParameters;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public final class PSRPerformanceMetricsBatchJobParameters implements SerialBatchJobParameters {

    // =================================================================================================================
    //  FIELDS
    // =================================================================================================================

    @NwDataField(key = "PSRTestRunName")
    private String psrTestRunName;

    /**
     * The job looks up the PSRStackInstance by this name to find the server ids and the API URL.
     */
    @NwDataField(key = "StackInstanceName")
    private String stackInstanceName;

    /**
     * Stored and returned by its getter; the job shown does not read it.
     */
    @NwDataField(key = "AutomationBatchJobId")
    private String automationBatchJobId;

    /**
     * Stored as a field rather than computed in getSummary, so its value is fixed when the
     * parameters are built.
     */
    @NwDataField(key = "Summary")
    private String summary;

    // =================================================================================================================
    //  CONSTRUCTORS
    // =================================================================================================================

    public PSRPerformanceMetricsBatchJobParameters() {
        // This code is intentionally blank.
    }

    /**
     * With run name "R", the summary becomes "Getting Performance Metrics for PSR Test Run R". The
     * no-argument constructor leaves every field null until it is filled from its keys.
     */
    public PSRPerformanceMetricsBatchJobParameters(String psrTestRunName, String stackInstanceName, String automationBatchJobId) {
        this.psrTestRunName = psrTestRunName;
        this.stackInstanceName = stackInstanceName;
        this.automationBatchJobId = automationBatchJobId;
        this.summary = "Getting Performance Metrics for PSR Test Run " + psrTestRunName;
    }

    // =================================================================================================================
    //  METHODS
    // =================================================================================================================

    public String getPsrTestRunName() {
        return psrTestRunName;
    }

    public String getStackInstanceName() {
        return stackInstanceName;
    }

    public String getAutomationBatchJobId() {
        return automationBatchJobId;
    }

    @Override
    public @NonNull String getSummary(NwContext nwCtx) {
        // Ignores the context and returns the stored text, which is null if the summary was never
        // set.
        return summary;
    }
}
