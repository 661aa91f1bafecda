// Stand-in for the platform's job helpers.
package net.sysaza.batch;

import java.util.Collection;

public final class BatchJobService {

    private static final BatchJobService SERVICE = new BatchJobService();

    private BatchJobService() {
    }

    public static BatchJobService getService() {
        return SERVICE;
    }

    public long countCompletedJobs(Collection<BatchJobDetails> jobDetails) {
        return jobDetails.stream().filter(BatchJobDetails::isEnded).count();
    }
}
