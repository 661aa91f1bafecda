// Stand-in for the platform's settings of a wait for jobs.
package net.sysaza.batch;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.sysaza.utilities.function.NwConsumer;

public final class BatchJobWaitConfiguration {

    private final Duration timeout;
    private NwConsumer<Set<BatchJobDetails>> jobContextSetConsumer = details -> { };
    private final List<String> jobIds = new ArrayList<>();

    public BatchJobWaitConfiguration(Duration timeout) {
        this.timeout = timeout;
    }

    /** The stand-in runs the awaited jobs itself, so it has nothing to poll. */
    public BatchJobWaitConfiguration setPollInterval(Duration pollInterval) {
        return this;
    }

    public BatchJobWaitConfiguration setJobContextSetConsumer(NwConsumer<Set<BatchJobDetails>> consumer) {
        this.jobContextSetConsumer = consumer;
        return this;
    }

    public BatchJobWaitConfiguration waitForJobsToEnd(Collection<String> ids) {
        jobIds.addAll(ids);
        return this;
    }

    Duration getTimeout() {
        return timeout;
    }

    NwConsumer<Set<BatchJobDetails>> getJobContextSetConsumer() {
        return jobContextSetConsumer;
    }

    List<String> getJobIds() {
        return jobIds;
    }
}
