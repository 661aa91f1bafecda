/*
 * Ties the V2_PSR_APPD_METRIC_EXTRACT job type to its implementation. It tells the batch framework
 * which classes to use for the job's parameters, results and errors, and creates a new job for
 * each job context it is given.
 */
package net.sysaza.psr.appdynamicsmetrics.batch;

import java.util.EnumSet;
import java.util.Set;

import net.sysaza.batch.BatchJob;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobError;
import net.sysaza.batch.BatchJobFactory;
import net.sysaza.batch.BatchJobParameters;
import net.sysaza.batch.BatchJobResults;
import net.sysaza.batch.BatchJobType;
import net.sysaza.psr.PSRMetricsBatchJobResults;
import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public final class PSRAppDMetricsExtractionBatchJobFactory implements BatchJobFactory {

    @Override
    public Set<BatchJobType> getTypes() {
        // Only this single job type is handled, so the framework should route only
        // V2_PSR_APPD_METRIC_EXTRACT jobs here.
        return EnumSet.of(BatchJobType.V2_PSR_APPD_METRIC_EXTRACT);
    }

    @Override
    public @NonNull Class<? extends BatchJobParameters> getParametersClass() {
        // The job's constructor casts its context parameters to this class, so the two must stay
        // in agreement.
        return PSRAppDMetricsExtractionBatchJobParameters.class;
    }

    @Override
    public Class<? extends BatchJobResults> getResultsClass() {
        return PSRMetricsBatchJobResults.class;
    }

    @Override
    public Class<? extends BatchJobError> getErrorClass() {
        return PSRAppDMetricsExtractionBatchJobError.class;
    }

    @Override
    public @NonNull BatchJob getJobInstance(@NonNull BatchJobContext jobContext) {
        // Each call builds a fresh job bound to the given context.
        return new PSRAppDMetricsExtractionBatchJob(jobContext);
    }

}
