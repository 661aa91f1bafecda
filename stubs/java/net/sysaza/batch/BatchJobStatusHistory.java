// Stand-in for the platform's record of one job status change.
package net.sysaza.batch;

import java.time.Instant;

public final class BatchJobStatusHistory {

    private final BatchJobStatus status;
    private final Instant instant;

    BatchJobStatusHistory(BatchJobStatus status, Instant instant) {
        this.status = status;
        this.instant = instant;
    }

    public BatchJobStatus getStatus() {
        return status;
    }

    public Instant getInstant() {
        return instant;
    }
}
