package net.sysaza.psr.appdynamicsmetrics.batch;

import net.sysaza.batch.SerialBatchJobParameters;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public final class PSRAppDMetricsExtractionBatchJobParameters implements SerialBatchJobParameters {

    @NwDataField(key = "PSRTestRunName")
    private String psrTestRunName;

    @NwDataField(key = "StackInstanceName")
    private String stackInstanceName;

    /**
     * This ID is used to query the automation job. That job's PROCESSING and SUCCESS history
     * entries bound the metric time window.
     */
    @NwDataField(key = "AutomationBatchJobId")
    private String automationBatchJobId;

    /**
     * The summary is stored, not computed. getSummary returns the text fixed at submission.
     */
    @NwDataField(key = "Summary")
    private String summary;

    /**
     * Default constructor for data layer initialization.
     */
    public PSRAppDMetricsExtractionBatchJobParameters() {
        // Required by data layer to initialize the object from a record.
    }

    /**
     * Constructor for job submission.
     *
     * @param psrTestRunName PSRTestRun object name;
     * @param stackInstanceName StackInstance object name;
     * @param automationBatchJobId BatchJobContext ID of the partner automation job;
     */
    public PSRAppDMetricsExtractionBatchJobParameters(String psrTestRunName, String stackInstanceName, String automationBatchJobId) {

        this.psrTestRunName = psrTestRunName;
        this.stackInstanceName = stackInstanceName;
        this.automationBatchJobId = automationBatchJobId;
        // Java string concatenation turns a null psrTestRunName into the text "null" here. A
        // record loaded through the default constructor without this field has a null summary.
        this.summary = "AppD Metric Extraction for PSR Test Run " + psrTestRunName;
    }

    public String getPsrTestRunName() {
        return psrTestRunName;
    }

    public final String getStackInstanceName() {
        return stackInstanceName;
    }

    public String getAutomationBatchJobId() {

        return automationBatchJobId;
    }

    @Override
    public @NonNull String getSummary(NwContext nwContext) {
        return this.summary;
    }
}
