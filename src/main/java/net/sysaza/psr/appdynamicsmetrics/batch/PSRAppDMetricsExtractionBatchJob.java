/*
 * Once a PSR test run has reached TESTS_COMPLETED, this serial batch job builds one metric record
 * for each combination of metric name, tier and metric type. It reads each value from AppDynamics
 * over the time window of a partner automation job and saves the values onto the test run. The
 * constructor keeps the job parameters; execute checks the run's state, resolves tier server ids
 * from the stack instance, and takes the time window from the automation job's status history
 * through fetchAutoTestTimestamp. A failure on a single metric leaves its value null and still
 * ends in SUCCESS, but any other exception inside the main block marks the run ERROR and the job
 * FAILED.
 */
package net.sysaza.psr.appdynamicsmetrics.batch;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.BatchJobStatusHistory;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.batch.SerialBatchJob;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.psr.PSRMetricsBatchJobResults;
import net.sysaza.psr.PSRRuntimeException;
import net.sysaza.psr.PSRStackInstance;
import net.sysaza.psr.PSRTestRun;
import net.sysaza.psr.PSRTestRunAppDynamicsMetric;
import net.sysaza.psr.PSRTestRunStatus;
import net.sysaza.psr.appdynamicsmetrics.AppDMetricName;
import net.sysaza.psr.appdynamicsmetrics.AppDMetricTier;
import net.sysaza.psr.appdynamicsmetrics.AppDMetricType;
import net.sysaza.psr.appdynamicsmetrics.AppDRuntimeException;
import net.sysaza.psr.appdynamicsmetrics.AppDynamicsUtils;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Extracts AppDynamics metrics for a PSR Test Run whose tests have completed.
 */
@NwDataEnabled
public final class PSRAppDMetricsExtractionBatchJob extends SerialBatchJob {

    /**
     * Marker inside each metric tree path that is replaced by a tier's server id to form the
     * concrete AppDynamics path.
     */
    public static final String PLACEHOLDER = "<insert tier name here>";
    private static final long ONE_MIN_IN_MILLIS = 60 * 1000;

    private final PSRAppDMetricsExtractionBatchJobParameters params;

    PSRAppDMetricsExtractionBatchJob(@NonNull BatchJobContext jobContext) {
        super(jobContext);
        // The cast throws ClassCastException if the context carries any other parameter type; the
        // factory declares this class as the parameter class for the job type.
        this.params = (PSRAppDMetricsExtractionBatchJobParameters) jobContext.getParameters();
    }

    @Override
    public void execute(@NonNull NwContext nwUserContext) throws NwException {
        // These checks and the load on the next lines sit outside the try block, so a failure here
        // propagates without setting the test run to ERROR.
        NwDebugUtils.requireNonEmpty(params, "Job parameters cannot be null.");
        //Proceed only if the parent PSR Test Run is in the expected state.
        final String testRunName = params.getPsrTestRunName();
        final PSRTestRun psrTestRun = PSRTestRun.loadByName(nwUserContext, testRunName);

        try {
            // An unexpected status is thrown into the catch block below, which then overwrites the
            // run's status with ERROR.
            if (!(psrTestRun.getStatus() == PSRTestRunStatus.TESTS_COMPLETED)) {
                throw new PSRRuntimeException(
                        PSRRuntimeException.ErrorCode.METRIC_EXTRACT_PSR_TEST_RUN_INVALID_STATUS,
                        PSRTestRunStatus.TESTS_COMPLETED.toString(), psrTestRun.getStatus().toString()
                );
            }

            // Saved before any AppDynamics call, so the run shows as extracting while the slow
            // steps below are in progress.
            psrTestRun.setStatus(PSRTestRunStatus.EXTRACTING_APPD_METRICS);
            psrTestRun.save(nwUserContext);

            //Fetch the server Ids from the StackInstance.
            final String stackInstanceName = params.getStackInstanceName();
            final PSRStackInstance stackInstance = PSRStackInstance.loadByName(nwUserContext, stackInstanceName);
            final String apiServerId = stackInstance.getApiServerId();
            final String authServerId = stackInstance.getAuthServerId();
            final String genServerId = stackInstance.getGenServerId();

            // isAnyEmpty treats null and "" alike, so all three ids must be non-null, which also
            // keeps Map.of below from rejecting a null value.
            if (StringUtils.isAnyEmpty(apiServerId, authServerId, genServerId)) {
                throw new PSRRuntimeException(
                        PSRRuntimeException.ErrorCode.METRIC_EXTRACT_STACK_INSTANCE_MISSING_SERVER_IDS,
                        stackInstanceName, apiServerId, authServerId, genServerId
                );
            }

            //Initialize the metric tier-to-serverId map for easier processing below.
            final Map<AppDMetricTier, String> metricTierServerIdMap =
                    Map.of(AppDMetricTier.API, apiServerId, AppDMetricTier.AUTH, authServerId,
                            AppDMetricTier.GEN, genServerId
                    );

            // metrics and metricPaths grow in step, so a path appears once for each metric type
            // even though the path depends only on name and tier.
            final List<PSRTestRunAppDynamicsMetric> metrics = new ArrayList<>();
            final List<String> metricPaths = new ArrayList<>();

            // Yields names × 3 tiers × types records; for example 4 names and 2 types give 4 × 3 ×
            // 2 = 24 metrics. Map.of has no fixed iteration order, so the tier order within the
            // list is not guaranteed.
            for (final AppDMetricName metricName : AppDMetricName.getAppDMetricNames()) {
                //Set the tier name and create a Metric object for each metric type.
                for (final Map.Entry<AppDMetricTier, String> tierServerIdEntry : metricTierServerIdMap.entrySet()) {
                    for (final AppDMetricType metricType : AppDMetricType.values()) {
                        final String metricPath =
                                metricName.getMetricTreePath().replace(PLACEHOLDER, tierServerIdEntry.getValue());

                        final PSRTestRunAppDynamicsMetric metric =
                                new PSRTestRunAppDynamicsMetric.Builder().setAppDMetricName(metricName)
                                        .setAppDMetricType(metricType).setAppDMetricTier(tierServerIdEntry.getKey())
                                        .setAppDMetricTRName(testRunName)
                                        .setAppDMetricTDName(psrTestRun.getTestDefinitionName())
                                        .setAppDMetricPath(metricPath).build();
                        metricPaths.add(metricPath);
                        metrics.add(metric);
                    }
                }
            }

            //Setup timestamps for metric extracting:
            final String automationBatchJobId = params.getAutomationBatchJobId();
            final BatchJobContext automationJob =
                    BatchRuntime.getServices().getRepository().query(nwUserContext, automationBatchJobId);
            // A missing automation job leaves no time window to query, so the job fails here.
            if (automationJob == null) {
                throw new PSRRuntimeException(PSRRuntimeException.ErrorCode.METRIC_EXTRACT_AUTOMATION_JOB_NOT_FOUND,
                        automationBatchJobId
                );
            }

            // The window runs from the first PROCESSING entry to the first SUCCESS entry in the
            // automation job's status history; either one missing throws.
            final long autoTestStartTimestamp = fetchAutoTestTimestamp(automationJob, BatchJobStatus.PROCESSING);
            final long autoTestEndTimestamp = fetchAutoTestTimestamp(automationJob, BatchJobStatus.SUCCESS);
            final String appName = stackInstance.getEc2StackName();

            // The wait receives the test end time and the end time plus 60,000 ms, and it is given
            // every built path.
            AppDynamicsUtils.waitForMetricValuesToBePublished(appName, metricPaths, autoTestEndTimestamp,
                    autoTestEndTimestamp + ONE_MIN_IN_MILLIS
            );

            //Process the metrics.
            int metricsExtractedCount = 0;
            int metricsFailedCount = 0;
            final List<String> metricsExtracted = new ArrayList<>();
            final List<String> metricsFailed = new ArrayList<>();
            for (final PSRTestRunAppDynamicsMetric metric : metrics) {
                Double metricValue;
                // Only AppDRuntimeException is handled per metric; any other exception escapes to
                // the outer catch and fails the whole job.
                try {
                    //Get the metric.
                    metricValue = AppDynamicsUtils.getMetricValue(appName, metric.getAppDMetricPath(),
                            autoTestStartTimestamp, autoTestEndTimestamp, metric.getAppDMetricType()
                    );
                    ++metricsExtractedCount;
                    metricsExtracted.add(metric.getAppDMetricPath());
                } catch (AppDRuntimeException e) {
                    //Add this error to the job context. We don't fail the job just because of metrics extraction
                    //failure. We set the metric value to null whenever a failure occurs.
                    this.getJobContext().addError(new PSRAppDMetricsExtractionBatchJobError(e));
                    metricValue = null;
                    ++metricsFailedCount;
                    metricsFailed.add(metric.getAppDMetricPath());
                }

                // A null value records that this metric could not be extracted.
                metric.setAppDMetricValue(metricValue);
            }
            // All metrics, including failed ones, are attached and saved in one step after the
            // loop.
            psrTestRun.setMetrics(metrics);
            psrTestRun.save(nwUserContext);

            //Record the results.
            final PSRMetricsBatchJobResults results =
                    new PSRMetricsBatchJobResults(metricsExtractedCount, metricsFailedCount, metricsExtracted,
                            metricsFailed
                    );

            //Success regardless of how many metrics weren't extracted.
            this.getJobContext().setJobResults(results);
            // The job reaches SUCCESS even when every metric failed; the counts and path lists in
            // the results show how many did.
            this.getJobContext().setStatus(BatchJobStatus.SUCCESS);
        } catch (Exception e) {
            // Reached for any exception thrown inside the try block, including the status and
            // server-id checks above.
            psrTestRun.setStatus(PSRTestRunStatus.ERROR);
            psrTestRun.save(nwUserContext);

            //Add error.
            this.getJobContext().addError(new PSRAppDMetricsExtractionBatchJobError(e));
            this.getJobContext().setStatus(BatchJobStatus.FAILED);
        }
    }

    /**
     * Returns the epoch milliseconds of the first history entry with the given status, in the
     * order the list holds them, or throws PSRRuntimeException if there is none.
     */
    private static long fetchAutoTestTimestamp(BatchJobContext automationJob, BatchJobStatus status) {
        final List<BatchJobStatusHistory> automationJobStatusHistory = automationJob.getJobStatusHistory();

        final Instant automationJobInstant =
                automationJobStatusHistory.stream().filter(jobStatus -> jobStatus.getStatus() == status).findFirst()
                        .orElseThrow(() -> new PSRRuntimeException(
                                PSRRuntimeException.ErrorCode.METRIC_EXTRACT_PSR_TEST_RUN_AUTO_JOB_MISSING_STATUS,
                                automationJob.getNwId(), status.toString()
                        )).getInstant();
        return automationJobInstant.toEpochMilli();
    }

    @Override
    public @NonNull String getNotificationMessage(@NonNull NwContext nwContext) {
        // Handles null parameters itself rather than relying on execute's check, so a notification
        // can still be built when the parameters are missing.
        return (params != null) ? params.getSummary(nwContext) : "Error: null job parameters.";
    }

}
