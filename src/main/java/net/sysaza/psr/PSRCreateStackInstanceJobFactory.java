/*
 * Registers PSRCreateStackInstanceJob as the only job for the V2_PSR_CREATE_STACK_INSTANCE type,
 * with its parameter and error classes.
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

public final class PSRCreateStackInstanceJobFactory implements BatchJobFactory {
  @Override
  public Set<BatchJobType> getTypes() {
    return EnumSet.of(BatchJobType.V2_PSR_CREATE_STACK_INSTANCE);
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
  public @NonNull BatchJob getJobInstance(@NonNull final BatchJobContext jobContext) {
    // Builds the job from the context alone; the job's other state is set up from that context.
    return new PSRCreateStackInstanceJob(jobContext);
  }
}
