package net.sysaza.psr.appdynamicsmetrics;

import java.util.Arrays;
import java.util.List;

import net.sysaza.psr.appdynamicsmetrics.batch.PSRAppDMetricsExtractionBatchJob;

/**
 * The metrics of a test run. An AppDynamics metric carries its metric tree path, with
 * PSRAppDMetricsExtractionBatchJob.PLACEHOLDER where the tier's server id goes. The others are the
 * platform's own, served by /v2/PerformanceMetrics, and have no path.
 */
public enum AppDMetricName {

    AVERAGE_RESPONSE_TIME("Overall Application Performance|" + PSRAppDMetricsExtractionBatchJob.PLACEHOLDER
        + "|Average Response Time (ms)"),
    CALLS_PER_MINUTE("Overall Application Performance|" + PSRAppDMetricsExtractionBatchJob.PLACEHOLDER
        + "|Calls per Minute"),
    CPU_UTILIZATION(null),
    HEAP_USED(null);

    private final String metricTreePath;

    AppDMetricName(String metricTreePath) {
        this.metricTreePath = metricTreePath;
    }

    public String getMetricTreePath() {
        return metricTreePath;
    }

    public static List<AppDMetricName> getAppDMetricNames() {
        return Arrays.stream(values()).filter(name -> name.metricTreePath != null).toList();
    }

    public static List<AppDMetricName> getNonAppDMetricNames() {
        return Arrays.stream(values()).filter(name -> name.metricTreePath == null).toList();
    }
}
