/*
 * Registers the PSR performance-metrics job type with the batch framework. It names the parameter,
 * result and error classes used for that type and creates a new job instance for each context.
 */
package net.sysaza.psr.performancemetrics.batch;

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

import org.checkerframework.checker.nullness.qual.NonNull;

public final class PSRPerformanceMetricsBatchJobFactory implements BatchJobFactory {

    @Override
    public Set<BatchJobType> getTypes() {
        // Only the V2_PSR_PERFORMANCE_METRICS type maps to this factory.
        return EnumSet.of(BatchJobType.V2_PSR_PERFORMANCE_METRICS);
    }

    @Override
    public @NonNull Class<? extends BatchJobParameters> getParametersClass() {
        return PSRPerformanceMetricsBatchJobParameters.class;
    }

    @Override
    public Class<? extends BatchJobResults> getResultsClass() {
        return PSRMetricsBatchJobResults.class;
    }

    @Override
    public Class<? extends BatchJobError> getErrorClass() {
        return PSRPerformanceMetricsBatchJobError.class;
    }

    @Override
    public @NonNull BatchJob getJobInstance(@NonNull BatchJobContext jobContext) {
        // The job's constructor casts the context's parameters to the class returned by
        // getParametersClass, so the two must stay in step.
        return new PSRPerformanceMetricsBatchJob(jobContext);
    }
}
