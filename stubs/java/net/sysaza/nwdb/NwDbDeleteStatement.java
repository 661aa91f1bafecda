// Stand-in for the platform's delete statement over the stand-in store.
package net.sysaza.nwdb;

import net.sysaza.standin.StandInStore;

public final class NwDbDeleteStatement {

    private final String table;
    private final String nwId;

    public NwDbDeleteStatement(String table, String nwId) {
        this.table = table;
        this.nwId = nwId;
    }

    /** Returns whether a record was deleted. */
    public boolean execute(NwDbConnection connection) {
        return StandInStore.get().delete(table, nwId);
    }
}
