// Stand-in for the platform's fetch over the stand-in store.
package net.sysaza.dataaccess.nate;

import net.sysaza.standin.StandInStore;

public final class FetchOperation {

    private final FetchSpecification fetchSpecification;

    FetchOperation(FetchSpecification fetchSpecification) {
        this.fetchSpecification = fetchSpecification;
    }

    /** The stand-in runs one command at a time, so there is nothing to lock. */
    public void setForUpdate(boolean forUpdate) {
    }

    public ResultSet execute() {
        return new ResultSet(fetchSpecification.getTable(), StandInStore.get().find(fetchSpecification.getTable(),
            fetchSpecification.getFilterCriteria(), null, fetchSpecification.getPaging()).iterator());
    }
}
