/*
 * Runs the data generators configured on a named test run as child batch jobs and waits for them
 * to finish. execute loads the test run, attaches a PSRDataGenJobResults to the job context, marks
 * the test run and its stack instance as generating data, and queues one child job per generator
 * against the stack instance's cloud database. It then polls those children until they end or the
 * run's timeout passes. On each poll, jobContextSetConsumer copies every child's status, progress
 * and error message into its result entry. The test run ends as completed or in error, and the
 * stack instance is set back to READY whenever it was loaded.
 */
package net.sysaza.psr;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobDetails;
import net.sysaza.batch.BatchJobError;
import net.sysaza.batch.BatchJobService;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.BatchJobWaitConfiguration;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.batch.SerialBatchJob;
import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.datagenerator.batch.DataGenBatchService;
import net.sysaza.datagenerator.model.DataGenerator;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.utilities.NwMessageUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.function.NwConsumer;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * PSR data gens batch job.
 */
public final class PSRDataGenJob extends SerialBatchJob {

    /**
     * Resource bundle name passed to NwMessageUtils for every localized message this job builds.
     */
    static final String PSR_MESSAGES_FILE_NAME = "psrmessages";

    /**
     * Set at the start of execute; setTestRunStatus, setStackInstanceStatus and progressMessage
     * read it, so they must only run after execute has assigned it.
     */
    private NwContext nwCtx;

    private BatchJobContext jobContext;

    private PSRTestRun testRun;

    private PSRStackInstance stackInstance;

    /**
     * Created fresh in execute and attached to the job context before any child is queued. It is
     * keyed by child job id, so its key set is both the set of jobs to wait on and the submitted
     * count in progressMessage.
     */
    private PSRDataGenJobResults jobResults;

    /**
     * Called by the wait loop with the current details of the child jobs. It first sets the
     * overall progress from the number completed, then updates each result entry, looked up by the
     * job ids that the wait was configured with.
     */
    private final NwConsumer<Set<BatchJobDetails>> jobContextSetConsumer = jobDetailsSet -> {
        jobContext.setProgress(progressMessage(BatchJobService.getService().countCompletedJobs(jobDetailsSet)));

        jobDetailsSet.forEach(jobDetails -> {
            PSRDataGenJobResults.PSRDataGenJobResult jobResult = jobResults.getJobResult(jobDetails.getJobId());

            jobResult.setStatus(jobDetails.getStatus());

            jobResult.setProgress(jobDetails.getProgress());

            jobResult.setMessage(jobDetails.getErrorMessage());
        });
    };

    public PSRDataGenJob(@NonNull BatchJobContext jobContext) {
        super(jobContext);
    }

    @Override
    public void execute(@NonNull NwContext nwUserContext) throws NwException {
        this.nwCtx = nwUserContext;

        jobContext = getJobContext();

        // A parameters object of another type fails here with ClassCastException; null passes the
        // cast and is caught by requireNonNull below.
        PSRDataGenJobParameters jobParameters = (PSRDataGenJobParameters) jobContext.getParameters();

        Objects.requireNonNull(jobParameters, "PSR data gen job parameters missing");

        String testRunName = jobParameters.getTestRunName();

        // This check and the test run load sit outside the try, so their failures propagate out of
        // execute instead of being recorded as job errors.
        if (StringUtils.isBlank(testRunName)) {
            throw new IllegalArgumentException("Test run name is empty");
        }

        testRun = PSRTestRun.loadByName(nwUserContext, testRunName);

        jobResults = new PSRDataGenJobResults();

        jobContext.setJobResults(jobResults);

        // Nothing to generate, so the run is marked completed and the job succeeds with no context
        // built and no stack instance touched; progressMessage(0) with zero submitted picks the
        // finished wording, because 0 > 0 is false.
        if (!testRun.isRunDataGenerator() || CollectionUtils.isEmpty(testRun.getDataGenerators())) {
            setTestRunStatus(PSRTestRunStatus.DATA_GENERATION_COMPLETED);

            jobContext.setProgress(progressMessage(0));

            jobContext.setStatus(BatchJobStatus.SUCCESS);

            return;
        }

        try {
            // Children are queued and awaited under a separate context in the "psr.master" zone,
            // built from the caller's user, tenant and forced log level; test run and stack
            // instance saves still use nwCtx.
            try (NwContext psrNwCtx = new NwUserContextBuilder(nwCtx.getUser())
                    .setZone("psr.master")
                    .setTenant(nwCtx.getTenant())
                    .setForceLoglevel(nwCtx.isForceLoglevel())
                    .build()) {

                // The job id is recorded before setTestRunStatus saves, so the saved test run
                // points at this job.
                testRun.setJobId(jobContext.getNwId());

                setTestRunStatus(PSRTestRunStatus.GENERATING_DATA);

                // Once this field is set, the finally block resets the instance to READY even if a
                // later step throws.
                stackInstance = PSRStackInstance.loadByName(nwCtx, testRun.getStackInstanceName());

                stackInstance.setJobId(jobContext.getNwId());

                setStackInstanceStatus(PSRStackInstanceStatus.GENERATING_DATA);

                CloudDatabases cloudDb = stackInstance.getCloudDatabase();

                jobContext.setProgress(NwMessageUtils.getLocalizedMessage(nwUserContext.getLocale(),
                        PSR_MESSAGES_FILE_NAME,
                        "SUBMITTING_DATA_GENS",
                        new String[0]));

                // Each queue call gets a copy of the ids queued so far: the first generator gets
                // an empty list, the third gets the first two ids. The copy matters because
                // getJobIds is a live view that addJobResult changes next.
                for (DataGenerator dataGen : testRun.getDataGenerators()) {
                    String jobId = DataGenBatchService.getService().queueDataGenBatchJob(
                            psrNwCtx,
                            cloudDb,
                            dataGen.getName(),
                            new ArrayList<>(jobResults.getJobIds()),
                            new PSRJCJobSubmissionParams());

                    jobResults.addJobResult(
                            new PSRDataGenJobResults.PSRDataGenJobResult(
                                    jobId,
                                    dataGen.getName(),
                                    BatchJobStatus.SUBMITTED.toString()));
                }

                // Progress is reset to "0 of N" now that all N children are queued.
                jobContext.setProgress(progressMessage(0));

                // The wait is bounded by the test run's generator timeout, polls every five
                // seconds and hands each poll's details to jobContextSetConsumer.
                BatchJobWaitConfiguration waitConfiguration = new BatchJobWaitConfiguration(testRun.getDataGeneratorTimeout())
                        .setPollInterval(Duration.ofSeconds(5))
                        .setJobContextSetConsumer(jobContextSetConsumer)
                        .waitForJobsToEnd(jobResults.getJobIds());

                Collection<BatchJobContext> jobContextCollection =
                        BatchRuntime.getServices().getOperator().waitForJobs(
                                psrNwCtx,
                                cloudDb,
                                waitConfiguration);

                PSRTestRunStatus finalTestRunStatus = PSRTestRunStatus.DATA_GENERATION_COMPLETED;

                BatchJobStatus finalJobStatus = BatchJobStatus.SUCCESS;

                // One FAILED child fails the whole run; any other child status leaves the outcome
                // as success.
                if (jobContextCollection.stream()
                        .anyMatch(dataGenJobContext -> (dataGenJobContext.getStatus() == BatchJobStatus.FAILED))) {

                    BatchJobError jobError = new PSRDataGenJobError(
                            NwMessageUtils.getLocalizedMessage(
                                    nwUserContext.getLocale(),
                                    PSR_MESSAGES_FILE_NAME,
                                    "PSR_DATA_GEN_FAILED",
                                    new String[0]));

                    testRun.addError(jobError);

                    finalTestRunStatus = PSRTestRunStatus.ERROR;

                    jobContext.addError(jobError);

                    finalJobStatus = BatchJobStatus.FAILED;
                }

                // The test run is saved with its final status before the job status is set.
                setTestRunStatus(finalTestRunStatus);

                jobContext.setStatus(finalJobStatus);
            }
        } catch (Exception e) {
            // Any exception inside the try, including one raised while closing psrNwCtx, is logged
            // and recorded on both the test run and the job, and is not rethrown.
            NwServerLogger.warning(() -> "PSR Data Gen failed for test run " + testRunName, e);

            BatchJobError jobError = new PSRDataGenJobError(e);

            testRun.addError(jobError);

            setTestRunStatus(PSRTestRunStatus.ERROR);

            jobContext.addError(jobError);

            jobContext.setStatus(BatchJobStatus.FAILED);
        } finally {
            // The stack instance is returned to READY after success or failure; if its lookup
            // failed, the field is null and nothing is saved.
            if (stackInstance != null) {
                setStackInstanceStatus(PSRStackInstanceStatus.READY);
            }
        }
    }

    @Override
    public @NonNull String getNotificationMessage(@NonNull NwContext nwContext) {
        // Reads the parameters from the jobContext field that execute assigned. The message
        // arguments are the status label, then the test run name, or a localized "UNKNOWN" when
        // parameters are absent.
        PSRDataGenJobParameters jobParameters = (PSRDataGenJobParameters) jobContext.getParameters();

        return NwMessageUtils.getLocalizedMessage(nwContext.getLocale(),
                PSR_MESSAGES_FILE_NAME,
                "PSR_TEST_RUN",
                new String[]{jobContext.getStatus().getLabel(),
                jobParameters == null
                        ? NwMessageUtils.getLocalizedMessage(nwContext.getLocale(),
                        PSR_MESSAGES_FILE_NAME,
                        "UNKNOWN",
                        new String[0])
                        : jobParameters.getTestRunName()});
    }

    /**
     * Each status change is saved at once with the execute context, so every transition is
     * persisted as it happens.
     */
    private void setTestRunStatus(PSRTestRunStatus status) throws NwException {
        testRun.setStatus(status);

        testRun.save(nwCtx);
    }

    private void setStackInstanceStatus(PSRStackInstanceStatus status) throws NwException {
        stackInstance.setStatus(status);

        stackInstance.save(nwCtx);
    }

    /**
     * Chooses the waiting wording while submitted exceeds completed and the finished wording
     * otherwise. For example, 3 submitted and 1 completed gives DATA_GEN_WAITING with arguments
     * "3" and "1", while 3 and 3 gives DATA_GEN_FINISHED.
     */
    String progressMessage(long completed) {
        int submitted = jobResults.getJobIds().size();

        String message = NwMessageUtils.getLocalizedMessage(nwCtx.getLocale(),
                PSR_MESSAGES_FILE_NAME,
                submitted > completed ? "DATA_GEN_WAITING" : "DATA_GEN_FINISHED",
                new String[0]);

        return NwMessageUtils.getLocalizedMessage(nwCtx.getLocale(), PSR_MESSAGES_FILE_NAME, "DATA_GEN_PROGRESS",
                new String[]{message, Integer.toString(submitted), Long.toString(completed)});
    }
}
