/*
 * Deletes a stack instance in stages driven by its saved status: the EC2 stack, then the RDS
 * stack, then the record itself. Each stage checks for a stop request, does its work and then
 * moves the progress on to the next status. The following if block tests that new status, so one
 * call can run every stage in order. If a stop is requested and this job is not itself
 * terminating, a create job runs in terminating mode and STOPPED is returned.
 */
package net.sysaza.psr;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.aws.AwsClient;
import net.sysaza.utilities.aws.AwsClientUtilities;
import net.sysaza.utilities.aws.AwsStack;
import net.sysaza.utilities.aws.AwsStackNotFoundException;
import net.sysaza.utilities.aws.AwsUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Job for the Nextworld PSR stack instance delete action.
 */
public final class PSRDeleteStackInstanceJob extends PSRStackInstanceJob {

    PSRDeleteStackInstanceJob(@NonNull BatchJobContext jobContext) {
        super(jobContext);
    }

    /**
     * Used when another job runs this one directly with an existing user context, stack instance
     * and terminating flag.
     */
    PSRDeleteStackInstanceJob(
            @NonNull BatchJobContext jobContext,
            NwContext nwUserContext,
            PSRStackInstance stackInstance,
            boolean terminating) {
        super(jobContext, nwUserContext, stackInstance, terminating);
    }

    /**
     * Returned by getFailureStatus. It switches to STOP_FAILED once terminate starts the recovery
     * job, so a failure after a stop request is reported apart from a failed delete.
     */
    private PSRStackInstanceStatus failureStatus = PSRStackInstanceStatus.DELETE_FAILED;

    @Override
    BatchJobStatus runStackInstanceJob() throws NwException {
        PSRStackInstance stackInstance = getStackInstance();

        // Statuses that allow deletion enter the chain at DELETING_EC2. Plain if blocks rather
        // than else-if let a single call fall through all the later stages.
        if (stackInstance.getStatus().isDeleteOk()) {
            if (terminate(PSRStackInstanceStatus.READY)) {
                return BatchJobStatus.STOPPED;
            }

            updateProgress(PSRStackInstanceStatus.DELETING_EC2);
        }

        if (stackInstance.getStatus() == PSRStackInstanceStatus.DELETING_EC2) {
            if (terminate(PSRStackInstanceStatus.READY)) {
                return BatchJobStatus.STOPPED;
            }

            deleteStack(stackInstance.getEc2StackName());

            updateProgress(PSRStackInstanceStatus.DELETING_RDS);
        }

        if (stackInstance.getStatus() == PSRStackInstanceStatus.DELETING_RDS) {
            if (terminate(PSRStackInstanceStatus.CREATING_EC2)) {
                return BatchJobStatus.STOPPED;
            }

            deleteStack(stackInstance.getRdsStackName());

            updateProgress(PSRStackInstanceStatus.DELETED);
        }

        if (stackInstance.getStatus() == PSRStackInstanceStatus.DELETED) {
            if (terminate(PSRStackInstanceStatus.CREATING_RDS)) {
                return BatchJobStatus.STOPPED;
            }

            // When a test run is present, it ends as SUCCESS if it recorded no errors, else ERROR,
            // and is saved before the instance record is deleted.
            if (testRun != null) {
                testRun.setStatus(testRun.getErrors().isEmpty() ? PSRTestRunStatus.SUCCESS : PSRTestRunStatus.ERROR);

                testRun.save(getNwUserContext());
            }

            stackInstance.delete(getNwUserContext());
        }

        return BatchJobStatus.SUCCESS;
    }

    @Override
    PSRStackInstanceStatus getFailureStatus() {
        return failureStatus;
    }

    @Override
    PSRTestRunStatus getTestRunStatus() {
        return PSRTestRunStatus.DELETING_PSR_STACK;
    }

    /**
     * A null stack name means there is nothing to delete. A stack that is not found counts as
     * already gone: the exception is logged and added as a job error, and the job continues.
     * Otherwise the call blocks until the stack is deleted, and the client is closed afterwards.
     */
    private void deleteStack(String stackName) throws NwException {
        if (stackName == null) {
            return;
        }

        try (AwsClient awsClient = AwsClientUtilities.getAwsClient()) {
            AwsStack awsStack = new AwsStack(stackName, null);

            try {
                AwsUtils.deleteStack(awsClient, awsStack);
            } catch (AwsStackNotFoundException e) {
                e.writeToLog();

                getJobContext().addError(new PSRStackInstanceError(e));

                return;
            }

            awsStack.waitUntilDeleted(awsClient);
        }
    }

    /**
     * If not already terminating, and the job has been asked to stop,
     * runs a cleanup job which tries to recover the stack instance
     * back into a runnable state.
     *
     * @param nextStatus the status to update the job progress to
     * @return true if this job stopped and the cleanup job has run
     * @throws NwException if something goes wrong
     */
    private boolean terminate(PSRStackInstanceStatus nextStatus) throws NwException {
        // When isTerminating is true, this job is already the recovery run, so it never starts
        // another.
        if (!isTerminating() && !checkJobContext()) {
            updateProgress(nextStatus);

            failureStatus = PSRStackInstanceStatus.STOP_FAILED;

            new PSRCreateStackInstanceJob(getJobContext(),
                    getNwUserContext(),
                    getStackInstance(),
                    true).runStackInstanceJob();

            return true;
        }

        return false;
    }
}
