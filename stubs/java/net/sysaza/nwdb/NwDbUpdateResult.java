// Stand-in for the platform's update outcome.
package net.sysaza.nwdb;

public final class NwDbUpdateResult {

    private final int numberOfRecordsUpdated;

    NwDbUpdateResult(int numberOfRecordsUpdated) {
        this.numberOfRecordsUpdated = numberOfRecordsUpdated;
    }

    public int getNumberOfRecordsUpdated() {
        return numberOfRecordsUpdated;
    }
}
