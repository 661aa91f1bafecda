// Stand-in for the platform's update statement builder.
package net.sysaza.nwdb.nwdbimpl;

import java.util.Map;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.standin.StandInStore;
import net.sysaza.utilities.data.NwDataFieldType;

import org.bson.Document;

public final class NwDbUpdateStatementLowLevelBuilder {

    private final String table;
    private final Document fields;
    private final Document filter = new Document();
    private boolean patchMode;

    public NwDbUpdateStatementLowLevelBuilder(NwContext nwCtx, Map.Entry<String, BdmType> tableEntry, Document fields) {
        this.table = tableEntry.getKey();
        this.fields = fields;
    }

    /** The store does not separate cloud databases. */
    public NwDbUpdateStatementLowLevelBuilder(NwContext nwCtx, CloudDatabases cloudDb,
                                              Map.Entry<String, BdmType> tableEntry, Document fields) {
        this(nwCtx, tableEntry, fields);
    }

    /** The store keeps values as they were written, so the field map types nothing. */
    public NwDbUpdateStatementLowLevelBuilder setFilterCriteriaAndFieldMap(Document filterCriteria,
                                                                           Map<String, NwDataFieldType> fieldMap) {
        filter.putAll(filterCriteria);
        return this;
    }

    public NwDbUpdateStatementLowLevelBuilder setNwIdFilterCriteria(String nwId) {
        filter.put(StandInStore.NW_ID, nwId);
        return this;
    }

    public NwDbUpdateStatementLowLevelBuilder setNateId(String nateId) {
        filter.put(StandInStore.NW_NATE_ID, nateId);
        return this;
    }

    public NwDbUpdateStatementLowLevelBuilder setPatchMode(boolean patchMode) {
        this.patchMode = patchMode;
        return this;
    }

    /** The store keeps no tenants, so there is no tenancy filter to skip. */
    public NwDbUpdateStatementLowLevelBuilder setSkipTenancy(boolean skipTenancy) {
        return this;
    }

    public NwDbUpdateStatement build() {
        return new NwDbUpdateStatement(table, filter, fields, patchMode);
    }
}
