// Stand-in for the platform's delete statement builder.
package net.sysaza.nwdb.nwdbimpl;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbDeleteStatement;

public final class NwDbDeleteStatementLowLevelBuilder {

    private final String table;
    private String nwId;

    public NwDbDeleteStatementLowLevelBuilder(NwContext nwCtx, Map.Entry<String, BdmType> tableEntry) {
        this.table = tableEntry.getKey();
    }

    public NwDbDeleteStatementLowLevelBuilder setNwIdFilterCriteria(String nwId) {
        this.nwId = nwId;
        return this;
    }

    public NwDbDeleteStatement build() {
        return new NwDbDeleteStatement(table, nwId);
    }
}
