/*
 * Registers the stack instance delete job for the V2_PSR_DELETE_STACK_INSTANCE type. It names
 * PSRStackInstanceParameters and PSRStackInstanceError as its data classes and creates a
 * PSRDeleteStackInstanceJob per context.
 */
package net.sysaza.psr;

import java.util.EnumSet;
import java.util.Set;

import net.sysaza.batch.BatchJob;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobError;
import net.sysaza.batch.BatchJobFactory;
import net.sysaza.batch.BatchJobParameters;
import net.sysaza.batch.BatchJobType;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Factory for the PSR stack instance delete batch jobs.
 */
public final class PSRDeleteStackInstanceJobFactory implements BatchJobFactory {

    @Override
    public Set<BatchJobType> getTypes() {
        return EnumSet.of(BatchJobType.V2_PSR_DELETE_STACK_INSTANCE);
    }

    @Override
    public @NonNull Class<? extends BatchJobParameters> getParametersClass() {
        return PSRStackInstanceParameters.class;
    }

    @Override
    public Class<? extends BatchJobError> getErrorClass() {
        return PSRStackInstanceError.class;
    }

    @Override
    public @NonNull BatchJob getJobInstance(@NonNull BatchJobContext jobContext) {
        // The job holds per-run state such as failureStatus, so each context gets a new instance.
        return new PSRDeleteStackInstanceJob(jobContext);
    }
}
