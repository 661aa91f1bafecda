// Stand-in for the platform's base of jobs that run one after another.
package net.sysaza.batch;

public abstract class SerialBatchJob implements BatchJob {

    private final BatchJobContext jobContext;

    protected SerialBatchJob(BatchJobContext jobContext) {
        this.jobContext = jobContext;
    }

    public BatchJobContext getJobContext() {
        return jobContext;
    }

    /** False once a stop has been asked for this job. */
    public boolean checkJobContext() {
        return !jobContext.isStopRequested();
    }
}
