/*
 * Runs as a serial batch job that collects performance statistics for a PSR test run. It loads the
 * run and its stack instance, then maps the API, AUTH and GEN tiers to their server ids. For each
 * non-AppDynamics metric name it fetches the raw per-server samples once, then stores one computed
 * metric for every combination of tier and metric type. A failure on one value is logged and
 * counted without ending the job. A stop request or any other exception marks the run as ERROR,
 * while a normal finish publishes the counts as job results.
 */
package net.sysaza.psr.performancemetrics.batch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobStatus;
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
import net.sysaza.psr.performancemetrics.PerformanceMetricUtils;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public final class PSRPerformanceMetricsBatchJob extends SerialBatchJob {

    // =================================================================================================================
    //  FIELDS
    // =================================================================================================================

    private final PSRPerformanceMetricsBatchJobParameters params;

    // =================================================================================================================
    //  CONSTRUCTORS
    // =================================================================================================================

    PSRPerformanceMetricsBatchJob(@NonNull BatchJobContext jobContext) {
        super(jobContext);
        // The cast assumes the context was built with the parameters class that the factory
        // declares.
        this.params = (PSRPerformanceMetricsBatchJobParameters) jobContext.getParameters();
    }

    // =================================================================================================================
    //  METHODS
    // =================================================================================================================

    @Override
    public void execute(@NonNull NwContext nwUserContext) throws NwException {

        NwDebugUtils.requireNonEmpty(params, "Job parameters cannot be null.");

        String testRunName = params.getPsrTestRunName();
        // Loading happens before the try, so a failure here propagates without the run's status
        // being set to ERROR.
        PSRTestRun psrTestRun = PSRTestRun.loadByName(nwUserContext, testRunName);

        try {
            // The in-progress status is saved before any remote calls, so it is visible while the
            // metrics are fetched.
            psrTestRun.setStatus(PSRTestRunStatus.GETTING_PERFORMANCE_METRICS);
            psrTestRun.save(nwUserContext);

            // Get servers from stackInstance
            String stackInstanceName = params.getStackInstanceName();
            PSRStackInstance stackInstance = PSRStackInstance.loadByName(nwUserContext, stackInstanceName);
            String apiServerId = stackInstance.getApiServerId();
            String authServerId = stackInstance.getAuthServerId();
            String genServerId = stackInstance.getGenServerId();
            // isAnyEmpty treats both null and "" as missing, which also keeps null values out of
            // Map.of below.
            if (StringUtils.isAnyEmpty(apiServerId, authServerId, genServerId)) {
                throw new PSRRuntimeException(PSRRuntimeException.ErrorCode.METRIC_EXTRACT_STACK_INSTANCE_MISSING_SERVER_IDS, stackInstanceName, apiServerId, authServerId, genServerId);
            }
            // Map.of is immutable and its iteration order is unspecified, so the order in which
            // tiers are processed is not fixed.
            Map<AppDMetricTier, String> metricTierServerIdMap = Map.of(AppDMetricTier.API, apiServerId, AppDMetricTier.AUTH, authServerId, AppDMetricTier.GEN, genServerId);

            int metricsExtractedCount = 0;
            int metricsFailedCount = 0;
            List<String> metricsExtracted = new ArrayList<>();
            List<String> metricsFailed = new ArrayList<>();
            boolean stopProcessing = false;

            for (AppDMetricName metricName : AppDMetricName.getNonAppDMetricNames()) {

                // This call is outside the per-value try, so a failed or non-200 request reaches
                // the outer catch and fails the whole job.
                Document metricList = PerformanceMetricUtils.getRawValues(nwUserContext, metricName, stackInstanceName, stackInstance.getApiUrl());

                @SuppressWarnings("unchecked")
                Map<String, List<Double>> serverIdMetricListMap = (Map<String, List<Double>>) (Map<String, ?>) metricList;

                for (Map.Entry<AppDMetricTier, String> tierServerIdEntry : metricTierServerIdMap.entrySet()) {
                    for (AppDMetricType metricType : AppDMetricType.values()) {
                        // The break leaves only the type loop. The tier and metric loops continue,
                        // and each type loop checks the context again.
                        if (!checkJobContext()) {
                            stopProcessing = true;
                            this.getJobContext().setStatus(BatchJobStatus.STOPPING);
                            break;
                        }
                        PSRTestRunAppDynamicsMetric metric = new PSRTestRunAppDynamicsMetric.Builder()
                                .setAppDMetricName(metricName)
                                .setAppDMetricType(metricType)
                                .setAppDMetricTier(tierServerIdEntry.getKey())
                                .setAppDMetricTRName(testRunName)
                                .setAppDMetricTDName(psrTestRun.getTestDefinitionName())
                                .setAppDMetricPath(null)
                                .build();
                        // A name "X" on the API tier with type AVERAGE is recorded as
                        // "X_API_AVERAGE" in the extracted or failed list.
                        String metricDescription = metricName.name() + "_" + tierServerIdEntry.getKey().name() + "_" + metricType.name();
                        Double metricValue;
                        try {
                            metricValue = PerformanceMetricUtils.getMetricValue(metricType, serverIdMetricListMap.get(tierServerIdEntry.getValue()));
                            metricsExtractedCount++;
                            metricsExtracted.add(metricDescription);
                        } catch (Exception ex) {
                            this.getJobContext().addError(new PSRPerformanceMetricsBatchJobError(ex));
                            // A null value is stored so that the metric entry is still added,
                            // which keeps one entry per name, tier and type.
                            metricValue = null;
                            metricsFailedCount++;
                            metricsFailed.add(metricDescription);
                        }
                        metric.setAppDMetricValue(metricValue);
                        psrTestRun.addMetric(metric);
                    }
                }
            }

            // After a stop, no job results are set; only the ERROR run status and the STOPPED job
            // status are recorded.
            if (stopProcessing) {
                psrTestRun.setStatus(PSRTestRunStatus.ERROR);
                psrTestRun.save(nwUserContext);
                this.getJobContext().setStatus(BatchJobStatus.STOPPED);
            } else {
                // Saving persists the metrics added above. The run's status is not changed on this
                // path.
                psrTestRun.save(nwUserContext);
                PSRMetricsBatchJobResults results = new PSRMetricsBatchJobResults(metricsExtractedCount, metricsFailedCount, metricsExtracted, metricsFailed);
                this.getJobContext().setJobResults(results);
                this.getJobContext().setStatus(BatchJobStatus.SUCCESS);
            }
        } catch (Exception ex) {
            // Records the ERROR status and the exception before marking the job FAILED.
            psrTestRun.setStatus(PSRTestRunStatus.ERROR);
            psrTestRun.save(nwUserContext);
            this.getJobContext().addError(new PSRPerformanceMetricsBatchJobError(ex));
            this.getJobContext().setStatus(BatchJobStatus.FAILED);
        }
    }

    @Override
    public @NonNull String getNotificationMessage(@NonNull NwContext nwContext) {
        // The parameters' stored summary is used when present, with a fixed message otherwise.
        return this.params != null ? this.params.getSummary(nwContext) : "Error: null job parameters.";
    }
}
