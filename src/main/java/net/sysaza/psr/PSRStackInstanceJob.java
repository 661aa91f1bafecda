/*
 * Base for serial batch jobs that act on one stack instance. execute reads the job parameters and
 * loads the instance by name. It records the job id and, when a test run is linked, sets and saves
 * that run's status. It then hands off to the subclass's runStackInstanceJob and stores the
 * returned job status. Any exception is turned into a PSRRuntimeException and recorded on the
 * instance, the test run and the job context with the subclass's failure status. updateProgress
 * gives subclasses one call that saves a new instance status and reports it as job progress.
 */
package net.sysaza.psr;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.SerialBatchJob;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class PSRStackInstanceJob extends SerialBatchJob {

  private NwContext nwUserContext;
  private PSRStackInstance stackInstance;
  private boolean terminating;
  private boolean adopting;
  protected PSRTestRun testRun;

  @SuppressWarnings("unused")
  PSRStackInstanceJob(@NonNull final BatchJobContext jobContext) {
    super(jobContext);
  }

  PSRStackInstanceJob(@NonNull final BatchJobContext jobContext, final NwContext nwUserContext,
                      final PSRStackInstance stackInstance,
                      final boolean terminating) {
    super(jobContext);
    this.nwUserContext = nwUserContext;
    this.stackInstance = stackInstance;
    this.terminating = terminating;
  }

  public final void execute(@NonNull final NwContext nwUserContext) {
    this.nwUserContext = nwUserContext;
    String instanceName = null;
    try {
      // Parameters of another type throw ClassCastException here, which the general catch turns
      // into an OTHER_EXCEPTION failure.
      final PSRStackInstanceParameters params = (PSRStackInstanceParameters) getJobContext().getParameters();
      if (params == null) {
        throw new PSRRuntimeException(PSRRuntimeException.ErrorCode.NULL_PARAMS);
      }
      instanceName = params.getInstanceName();
      if (StringUtils.isBlank(instanceName)) {
        throw new PSRRuntimeException(PSRRuntimeException.ErrorCode.BLANK_INSTANCE_NAME);
      }
      stackInstance = PSRStackInstance.loadByName(nwUserContext, instanceName);
      // The job id is set in memory only; it reaches the database with a later save, such as
      // updateProgress or the failure path.
      stackInstance.setJobId(getJobContext().getNwId());
      final String testRunName = stackInstance.getTestRunName();
      if (StringUtils.isNotBlank(testRunName)) {
        // A missing test run is logged and skipped; testRun then stays null, so the failure path
        // leaves it alone.
        try {
          testRun = PSRTestRun.loadByName(nwUserContext, testRunName);
          testRun.setStatus(getTestRunStatus());
          testRun.setJobId(getJobContext().getNwId());
          testRun.save(nwUserContext);
        } catch (PSRRuntimeException psrEx) {
          NwServerLogger.info(() -> String.format("PSR test run %s no longer exists. Continuing with stack instance delete.",
              testRunName), psrEx);
        }
      }
      final BatchJobStatus jobStatus = runStackInstanceJob();
      // The subclass's result becomes the job status only when runStackInstanceJob returns
      // normally.
      getJobContext().setStatus(jobStatus);
    } catch (PSRRuntimeException pre) {
      pre.writeToLog();
      handlePSRRuntimeException(pre);
    } catch (Exception e) {
      // instanceName is still null if the failure came before it was read, so the wrapped error
      // then carries no name.
      PSRRuntimeException pre = new PSRRuntimeException(e, PSRRuntimeException.ErrorCode.OTHER_EXCEPTION, instanceName);
      pre.writeToLog();
      handlePSRRuntimeException(pre);
    }
  }

  /**
   * Runs the same path as execute with the adopting flag set first, so subclasses see it through
   * isAdopting during runStackInstanceJob.
   */
  public void adoptOrphan(@NonNull final NwContext nwUserContext) {
    this.adopting = true;
    execute(nwUserContext);
  }

  public final @NonNull String getNotificationMessage(NwContext nwContext) {
    // Needs stackInstance to be loaded by execute or passed to the constructor.
    return stackInstance.getInstanceName() + ", status = " + stackInstance.getStatus().toString();
  }

  public final @NonNull String getNotificationDetails(@NonNull NwContext nwContext) {
    // On failure only the error message is reported
    if (stackInstance.getStatus() == getFailureStatus()) {
      // The failure path sets the error together with this status, so when the status came from
      // that path getError is non-null.
      return stackInstance.getError().getMessage();
    }

    return getNotificationMessage(nwContext);
  }

  protected final void updateProgress(final PSRStackInstanceStatus status) throws NwException {
    // Saves before reporting progress, so the stored record already has the status the job shows;
    // a failed save skips the progress update and propagates.
    stackInstance.setStatus(status);
    stackInstance.save(nwUserContext);
    getJobContext().setProgress(status.toString());
  }

  protected NwContext getNwUserContext() {
    return nwUserContext;
  }

  protected PSRStackInstance getStackInstance() {
    return stackInstance;
  }

  protected boolean isTerminating() {
    return terminating;
  }

  protected boolean isAdopting() {
    return adopting;
  }

  abstract BatchJobStatus runStackInstanceJob() throws NwException;

  abstract PSRStackInstanceStatus getFailureStatus();

  abstract PSRTestRunStatus getTestRunStatus();

  private void handlePSRRuntimeException(final PSRRuntimeException pre) {
    PSRStackInstanceError error = new PSRStackInstanceError(pre);
    PSRStackInstanceStatus failStatus = getFailureStatus();
    // stackInstance is null when the failure came before loadByName succeeded, and then only the
    // test run and the job context record the error.
    if (stackInstance != null) {
      stackInstance.setStatus(failStatus);
      stackInstance.setError(error);
      try {
        stackInstance.save(nwUserContext);
      } catch (NwException nwe) {
        // A failed save is logged with the original failure attached as suppressed, and the
        // remaining steps still run.
        nwe.addSuppressed(pre);
        nwe.writeToLog();
      }
    }
    if (testRun != null) {
      testRun.setStatus(PSRTestRunStatus.ERROR);
      testRun.addError(error);
      try {
        testRun.save(nwUserContext);
      } catch (NwException nwe) {
        nwe.addSuppressed(pre);
        nwe.writeToLog();
      }
    }
    final BatchJobContext jobContext = getJobContext();
    jobContext.setProgress(failStatus.toString());
    jobContext.addError(error);
    // The job always ends as FAILED here, whatever happened to the saves.
    jobContext.setStatus(BatchJobStatus.FAILED);
  }
}
