// Stand-in for the platform's batch job statuses.
package net.sysaza.batch;

public enum BatchJobStatus {
    SUBMITTED("Submitted", false),
    PROCESSING("Processing", false),
    STOPPING("Stopping", false),
    SUCCESS("Success", true),
    FAILED("Failed", true),
    STOPPED("Stopped", true),
    SKIPPED("Skipped", true);

    private final String label;
    private final boolean ended;

    BatchJobStatus(String label, boolean ended) {
        this.label = label;
        this.ended = ended;
    }

    public String getLabel() {
        return label;
    }

    /** True once the job has ended, whichever way. */
    public boolean isEnded() {
        return ended;
    }
}
