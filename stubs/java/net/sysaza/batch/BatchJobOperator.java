// Stand-in for the platform's job operator: submits, runs, stops and awaits jobs in the calling thread.
package net.sysaza.batch;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContext;
import net.sysaza.standin.StandInStore;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public final class BatchJobOperator {

    private static final Set<BatchJobStatus> DEPENDENCY_FAILURES =
        Set.of(BatchJobStatus.FAILED, BatchJobStatus.STOPPED, BatchJobStatus.SKIPPED);

    private final BatchJobRepository repository;
    private BiConsumer<BatchJobContext, BatchJob> jobEndListener = (jobContext, job) -> { };

    BatchJobOperator(BatchJobRepository repository) {
        this.repository = repository;
    }

    /** Called after each job ends, with the job when it ran and null when it was skipped. */
    public void setJobEndListener(BiConsumer<BatchJobContext, BatchJob> jobEndListener) {
        this.jobEndListener = jobEndListener;
    }

    /** Stores the job as SUBMITTED and returns its id. */
    public String submit(BatchJobContext jobContext, boolean runNow) throws NwException {
        final Document record = jobContext.getRecord();
        record.put(StandInStore.NW_ID, StandInStore.newId());
        jobContext.setStatus(BatchJobStatus.SUBMITTED);
        repository.jobs().add(record);
        return jobContext.getNwId();
    }

    /** Marks the job; its checkJobContext answers false from then on. */
    public void requestStop(String jobId) throws NwException {
        final BatchJobContext jobContext = repository.query(null, jobId);
        if (jobContext == null) {
            throw new IllegalArgumentException("No job " + jobId);
        }
        jobContext.requestStop();
    }

    /** Adopts every job left PROCESSING, then runs the SUBMITTED jobs in submission order. */
    public void runWaitingJobs() throws NwException {
        for (Document record : jobsIn(BatchJobStatus.PROCESSING)) {
            run(record, true);
        }
        for (List<Document> waiting = jobsIn(BatchJobStatus.SUBMITTED); !waiting.isEmpty();
             waiting = jobsIn(BatchJobStatus.SUBMITTED)) {
            run(waiting.get(0), false);
        }
    }

    /**
     * Runs the awaited jobs that are still SUBMITTED while the timeout lasts, handing the consumer
     * their details after each one, and returns their contexts.
     */
    public Collection<BatchJobContext> waitForJobs(NwContext nwCtx, CloudDatabases cloudDb,
                                                   BatchJobWaitConfiguration waitConfiguration) throws NwException {
        final Instant deadline = Instant.now().plus(waitConfiguration.getTimeout());
        final List<BatchJobContext> awaited = new ArrayList<>();
        for (String jobId : waitConfiguration.getJobIds()) {
            awaited.add(repository.context(repository.find(jobId)));
        }
        for (BatchJobContext jobContext : awaited) {
            if (jobContext.getStatus() == BatchJobStatus.SUBMITTED && Instant.now().isBefore(deadline)) {
                run(jobContext.getRecord(), false);
            }
            final Set<BatchJobDetails> details = new LinkedHashSet<>();
            awaited.forEach(context -> details.add(new BatchJobDetails(context)));
            waitConfiguration.getJobContextSetConsumer().accept(details);
        }
        return awaited;
    }

    private List<Document> jobsIn(BatchJobStatus status) {
        return repository.jobs().stream().filter(job -> status.toString().equals(job.getString(BatchJobContext.STATUS)))
            .toList();
    }

    /**
     * Skips a job whose dependency failed when it skips on dependency failure; otherwise runs it
     * as its submitter. An exception that leaves the job fails it; a job left PROCESSING succeeded.
     */
    private void run(Document record, boolean adopting) throws NwException {
        final BatchJobContext jobContext = repository.context(record);
        if (!adopting && jobContext.isSkipOnDependencyFailure() && jobContext.getDependencies().stream()
            .map(repository::find)
            .anyMatch(dependency -> dependency != null && DEPENDENCY_FAILURES.contains(
                BatchJobStatus.valueOf(dependency.getString(BatchJobContext.STATUS))))) {
            jobContext.setStatus(BatchJobStatus.SKIPPED);
            jobEndListener.accept(jobContext, null);
            return;
        }
        jobContext.setStatus(BatchJobStatus.PROCESSING);
        final BatchJob job = repository.jobInstance(jobContext);
        try (NwUserContext submitterContext = jobContext.createSubmitterContext()) {
            if (adopting) {
                job.adoptOrphan(submitterContext);
            } else {
                job.execute(submitterContext);
            }
        } catch (Exception e) {
            jobContext.addError(new FrameworkBatchJobError(e));
            jobContext.setStatus(BatchJobStatus.FAILED);
        }
        jobContext.storeResults();
        if (jobContext.getStatus() == BatchJobStatus.PROCESSING) {
            jobContext.setStatus(BatchJobStatus.SUCCESS);
        }
        jobEndListener.accept(jobContext, job);
    }
}
