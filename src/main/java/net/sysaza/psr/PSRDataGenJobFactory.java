/*
 * Registers the data gen job with the batch framework for the V2_PSR_DATA_GEN type. It names the
 * parameters, results and error classes used for that job's data, and creates a PSRDataGenJob for
 * each job context.
 */
package net.sysaza.psr;

import java.util.EnumSet;
import java.util.Set;

import net.sysaza.batch.BatchJob;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobError;
import net.sysaza.batch.BatchJobFactory;
import net.sysaza.batch.BatchJobParameters;
import net.sysaza.batch.BatchJobResults;
import net.sysaza.batch.BatchJobType;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Factory for the PSR data gens batch jobs.
 */
public class PSRDataGenJobFactory implements BatchJobFactory {

    static final String PSR_DATA_GEN_PREFIX = "PSRDataGen";

    @Override
    public Set<BatchJobType> getTypes() {
        return EnumSet.of(BatchJobType.V2_PSR_DATA_GEN);
    }

    @Override
    public @NonNull Class<? extends BatchJobParameters> getParametersClass() {
        return PSRDataGenJobParameters.class;
    }

    @Override
    public @Nullable Class<? extends BatchJobResults> getResultsClass() {
        return PSRDataGenJobResults.class;
    }

    @Override
    public @Nullable Class<? extends BatchJobError> getErrorClass() {
        return PSRDataGenJobError.class;
    }

    @Override
    public @NonNull BatchJob getJobInstance(@NonNull BatchJobContext jobContext) {
        return new PSRDataGenJob(jobContext);
    }
}
