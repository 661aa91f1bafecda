// Stand-in for the platform's job error contract.
package net.sysaza.batch;

public interface BatchJobError {

    /** Null when the error keeps no message of its own. */
    default String getMessage() {
        return null;
    }
}
