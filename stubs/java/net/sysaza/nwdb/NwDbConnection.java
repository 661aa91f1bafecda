// Stand-in for the platform's database connection: every connection reaches the one stand-in store.
package net.sysaza.nwdb;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;

public final class NwDbConnection implements AutoCloseable {

    private NwDbConnection() {
    }

    public static NwDbConnection getConnection(NwContext nwCtx, BdmType bdmType) {
        return new NwDbConnection();
    }

    public static NwDbConnection getUncachedConnection(NwContext nwCtx, BdmType bdmType) {
        return new NwDbConnection();
    }

    /** The store does not separate cloud databases or schemas, so they name nothing here. */
    public static NwDbConnection getUncachedConnection(NwContext nwCtx, BdmType bdmType, String schemaName,
                                                       CloudDatabases cloudDb) {
        return new NwDbConnection();
    }

    /** Writes take effect at once, so nothing is left to commit. */
    public void commit() {
    }

    @Override
    public void close() {
    }
}
