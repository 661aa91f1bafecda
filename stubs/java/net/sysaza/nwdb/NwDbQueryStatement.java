// Stand-in for the platform's query statement over the stand-in store.
package net.sysaza.nwdb;

import java.util.List;

import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.standin.StandInStore;

import org.bson.Document;

public final class NwDbQueryStatement {

    private final String table;
    private final Document filter;
    private final List<String> sortOrder;
    private final Paging paging;

    public NwDbQueryStatement(String table, Document filter, List<String> sortOrder, Paging paging) {
        this.table = table;
        this.filter = filter;
        this.sortOrder = sortOrder;
        this.paging = paging;
    }

    public NwDbQueryResultSet execute(NwDbConnection connection) {
        return new NwDbQueryResultSet(StandInStore.get().find(table, filter, sortOrder, paging).iterator());
    }
}
