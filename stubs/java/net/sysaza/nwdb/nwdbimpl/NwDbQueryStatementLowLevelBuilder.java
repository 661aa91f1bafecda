// Stand-in for the platform's query statement builder.
package net.sysaza.nwdb.nwdbimpl;

import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.utilities.data.NwDataFieldType;

import org.bson.Document;

public final class NwDbQueryStatementLowLevelBuilder {

    private final String table;
    private Document filter = new Document();
    private List<String> sortOrder;
    private Paging paging;

    public NwDbQueryStatementLowLevelBuilder(NwContext nwCtx, Map.Entry<String, BdmType> tableEntry) {
        this.table = tableEntry.getKey();
    }

    /** The store keeps values as they were written, so filter values need no typing. */
    public NwDbQueryStatementLowLevelBuilder setFieldTypeMap(Map<String, NwDataFieldType> fieldTypeMap) {
        return this;
    }

    /** The store has no nate processing to skip. */
    public NwDbQueryStatementLowLevelBuilder setSkipNateProcessing(boolean skip) {
        return this;
    }

    public NwDbQueryStatementLowLevelBuilder setFilterCriteria(Document filter) {
        this.filter = filter;
        return this;
    }

    public NwDbQueryStatementLowLevelBuilder setSortOrder(List<String> sortOrder) {
        this.sortOrder = sortOrder;
        return this;
    }

    public NwDbQueryStatementLowLevelBuilder setPaging(Paging paging) {
        this.paging = paging;
        return this;
    }

    public NwDbQueryStatement build() {
        return new NwDbQueryStatement(table, filter, sortOrder, paging);
    }
}
