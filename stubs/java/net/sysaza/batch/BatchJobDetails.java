// Stand-in for the platform's snapshot of a job for waiters.
package net.sysaza.batch;

public final class BatchJobDetails {

    private final String jobId;
    private final BatchJobStatus status;
    private final String progress;
    private final String errorMessage;

    BatchJobDetails(BatchJobContext jobContext) {
        this.jobId = jobContext.getNwId();
        this.status = jobContext.getStatus();
        this.progress = jobContext.getProgress();
        this.errorMessage = jobContext.getErrorMessage();
    }

    public String getJobId() {
        return jobId;
    }

    public String getStatus() {
        return status.toString();
    }

    boolean isEnded() {
        return status.isEnded();
    }

    public String getProgress() {
        return progress;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
