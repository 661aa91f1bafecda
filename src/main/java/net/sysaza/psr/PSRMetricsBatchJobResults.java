/*
 * Result data for a metrics job: counts of extracted and failed metrics, plus the names in each
 * group. The full constructor copies the given lists, and the getters return read-only views of
 * them.
 */
package net.sysaza.psr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sysaza.batch.BatchJobResults;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * PSR metrics batch job results.
 */
@NwDataEnabled
public final class PSRMetricsBatchJobResults implements BatchJobResults {

    @NwDataField(key = "MetricsExtractedCount")
    private Integer metricsExtractedCount;

    @NwDataField(key = "MetricsFailedCount")
    private Integer metricsFailedCount;

    @NwDataField(key = "MetricsExtracted")
    private List<String> metricsExtracted;

    @NwDataField(key = "MetricsFailed")
    private List<String> metricsFailed;

    public PSRMetricsBatchJobResults() {
    }

    /**
     * The counts are stored as given and are not checked against the list sizes. The lists are
     * copied, so later changes to the caller's lists do not show here.
     */
    public PSRMetricsBatchJobResults(
            int metricsExtractedCount,
            int metricsFailedCount,
            @NonNull List<String> metricsExtracted,
            @NonNull List<String> metricsFailed) {

        this.metricsExtractedCount = metricsExtractedCount;
        this.metricsFailedCount = metricsFailedCount;
        this.metricsExtracted = new ArrayList<>(metricsExtracted);
        this.metricsFailed = new ArrayList<>(metricsFailed);
    }

    public Integer getMetricsExtractedCount() {
        return metricsExtractedCount;
    }

    public Integer getMetricsFailedCount() {
        return metricsFailedCount;
    }

    /**
     * Returns a read-only view over the stored list; trying to modify it throws
     * UnsupportedOperationException, and the same applies to getMetricsFailed.
     */
    public List<String> getMetricsExtracted() {
        return Collections.unmodifiableList(metricsExtracted);
    }

    public List<String> getMetricsFailed() {
        return Collections.unmodifiableList(metricsFailed);
    }
}
