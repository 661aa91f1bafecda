// Stand-in for the platform's update statement over the stand-in store.
package net.sysaza.nwdb;

import net.sysaza.standin.StandInStore;

import org.bson.Document;

public final class NwDbUpdateStatement {

    private final String table;
    private final Document filter;
    private final Document fields;
    private final boolean patchMode;

    public NwDbUpdateStatement(String table, Document filter, Document fields, boolean patchMode) {
        this.table = table;
        this.filter = filter;
        this.fields = fields;
        this.patchMode = patchMode;
    }

    public NwDbUpdateResult execute(NwDbConnection connection) {
        return new NwDbUpdateResult(StandInStore.get().update(table, filter, fields, patchMode));
    }
}
