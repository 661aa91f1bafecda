// Stand-in for the platform's batch job contract.
package net.sysaza.batch;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

public interface BatchJob {

    void execute(NwContext nwUserContext) throws NwException;

    /** Takes over a job that a process left running; by default it runs again. */
    default void adoptOrphan(NwContext nwUserContext) throws NwException {
        execute(nwUserContext);
    }

    String getNotificationMessage(NwContext nwContext);

    /** Null when the job has no details beyond its message. */
    default String getNotificationDetails(NwContext nwContext) {
        return null;
    }
}
