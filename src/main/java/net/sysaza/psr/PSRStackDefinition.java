/*
 * Maps a stack-definition record in the CLOUDADMIN PSRStackDefinition table to a Java object whose
 * fields are bound to stored keys by NwDataField annotations. Most keys share the "PSRSD" prefix.
 * loadByName is the lookup entry point: it queries the live record with a given name and converts
 * the first match with NwDataUtils.documentToObject, which relies on the public no-argument
 * constructor. The object is read-only from outside and exposes sizing data: instance types,
 * counts and server ids for the api, auth, gen and test tiers, plus the RDS type, a snapshot and
 * the base users with their tenant.
 */
package net.sysaza.psr;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class PSRStackDefinition extends NwGenericObject implements Serializable {

    private static final String SD_KEY_PREFIX = "PSRSD";

    /**
     * This key is used both in the definitionName annotation and in the loadByName filter, so
     * changing it changes both the stored field and the lookup.
     */
    static final String SD_NAME_KEY = SD_KEY_PREFIX + "Name";

    static final String TABLE_NAME = "PSRStackDefinition";

    private static final BdmType BDM_TYPE = BdmType.CLOUDADMIN;

    /**
     * The table name and BDM type are paired here so query builders and other classes in the
     * package can be given both at once.
     */
    static final Map.Entry<String, BdmType> TABLE_ENTRY = Map.entry(TABLE_NAME, BDM_TYPE);

    /**
     * Built once at class load from this class's annotated fields and handed to the query builder,
     * so a new annotated field is picked up without editing this map.
     */
    private static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(PSRStackDefinition.class, true);

    @NwDataField(key = SD_NAME_KEY, type = NwDataFieldType.TEXT, required = true)
    private String definitionName;

    @NwDataField(key = SD_KEY_PREFIX + "Release", type = NwDataFieldType.TEXT)
    private String release;

    @NwDataField(key = SD_KEY_PREFIX + "Description", type = NwDataFieldType.TEXT)
    private String definitionDescription;

    public static @NonNull PSRStackDefinition loadByName(final @NonNull NwContext nwCtx, final @NonNull String name) throws NwException {
        // The filter matches on nwNateId equal to the live id as well as on the name, and paging
        // limits the result to one row. If several live records share a name, only one is
        // returned.
        NwDbQueryStatement queryStatement = new NwDbQueryStatementLowLevelBuilder(nwCtx, PSRStackDefinition.TABLE_ENTRY)
                .setFieldTypeMap(PSRStackDefinition.FIELD_TYPE_MAP).setSkipNateProcessing(true)
                .setFilterCriteria(new Document("nwNateId", NateRecordType.LIVE_NATE_ID).append(PSRStackDefinition.SD_NAME_KEY, name))
                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build();

        try (NwDbQueryResultSet resultSet = queryStatement
                .execute(NwDbConnection.getConnection(nwCtx, PSRStackDefinition.BDM_TYPE))) {
            // An empty result is reported as STACK_DEFINITION_MISSING with the requested name as
            // the message argument, so callers never receive null.
            if (!resultSet.hasNext()) {
                throw new PSRRuntimeException(PSRRuntimeException.ErrorCode.STACK_DEFINITION_MISSING, name);
            }

            return NwDataUtils.documentToObject(PSRStackDefinition.class, resultSet.next());
        }
    }

    /**
     * The field starts out true, so a definition built with the no-argument constructor has
     * AppDynamics enabled until a value is set.
     */
    @NwDataField(key = SD_KEY_PREFIX + "EnableAppDynamics", type = NwDataFieldType.TRUEFALSE)
    private boolean appDynamicsEnabled = true;

    @NwDataField(key = SD_KEY_PREFIX + "RDSInstanceType", type = NwDataFieldType.TEXT)
    private String rdsInstanceType;

    @NwDataField(key = SD_KEY_PREFIX + "RDSSnapshot", type = NwDataFieldType.TEXT)
    private String rdsSnapshot;

    @NwDataField(key = SD_KEY_PREFIX + "ApiInstanceType", type = NwDataFieldType.TEXT)
    private String apiInstanceType;

    /**
     * The count fields are primitive ints, so an unset count reads as 0, not null.
     */
    @NwDataField(key = SD_KEY_PREFIX + "ApiInstanceCount", type = NwDataFieldType.NUMBER)
    private int apiInstanceCount;

    @NwDataField(key = SD_KEY_PREFIX + "ApiServerId", type = NwDataFieldType.TEXT)
    private String apiServerId;

    @NwDataField(key = SD_KEY_PREFIX + "AuthInstanceType", type = NwDataFieldType.TEXT)
    private String authInstanceType;

    @NwDataField(key = SD_KEY_PREFIX + "AuthInstanceCount", type = NwDataFieldType.NUMBER)
    private int authInstanceCount;

    @NwDataField(key = SD_KEY_PREFIX + "AuthServerId", type = NwDataFieldType.TEXT)
    private String authServerId;

    @NwDataField(key = SD_KEY_PREFIX + "GenInstanceType", type = NwDataFieldType.TEXT)
    private String genInstanceType;

    @NwDataField(key = SD_KEY_PREFIX + "GenInstanceCount", type = NwDataFieldType.NUMBER)
    private int genInstanceCount;

    @NwDataField(key = SD_KEY_PREFIX + "GenServerId", type = NwDataFieldType.TEXT)
    private String genServerId;

    @NwDataField(key = SD_KEY_PREFIX + "TestInstanceType", type = NwDataFieldType.TEXT)
    private String testInstanceType;

    @NwDataField(key = SD_KEY_PREFIX + "TestInstanceCount", type = NwDataFieldType.NUMBER)
    private int testInstanceCount;

    @NwDataField(key = SD_KEY_PREFIX + "TestServerId", type = NwDataFieldType.TEXT)
    private String testServerId;

    /**
     * Base users are kept as a subtable of PSRBaseUser records inside the same stored document.
     */
    @NwDataField(key = SD_KEY_PREFIX + "BaseUsers", type = NwDataFieldType.SUBTABLE)
    private List<PSRBaseUser> baseUsers;

    /**
     * Unlike the other fields, this key has no PSRSD prefix, so the stored name is exactly
     * "TestBaseTenant".
     */
    @NwDataField(key = "TestBaseTenant", type = NwDataFieldType.TEXT)
    private String baseUsersTenant;

    public PSRStackDefinition() {
    }

    /**
     * The copy is shallow: every field is copied by assignment, so the copy shares the same
     * baseUsers list instance as the source.
     */
    protected PSRStackDefinition(final PSRStackDefinition that) {
        this.definitionName = that.definitionName;

        this.release = that.release;
        this.definitionDescription = that.definitionDescription;
        this.appDynamicsEnabled = that.appDynamicsEnabled;
        this.rdsInstanceType = that.rdsInstanceType;
        this.rdsSnapshot = that.rdsSnapshot;

        this.apiInstanceType = that.apiInstanceType;
        this.apiInstanceCount = that.apiInstanceCount;
        this.apiServerId = that.apiServerId;

        this.authInstanceCount = that.authInstanceCount;
        this.authInstanceType = that.authInstanceType;
        this.authServerId = that.authServerId;

        this.genInstanceCount = that.genInstanceCount;
        this.genInstanceType = that.genInstanceType;
        this.genServerId = that.genServerId;

        this.testInstanceType = that.testInstanceType;
        this.testInstanceCount = that.testInstanceCount;
        this.testServerId = that.testServerId;

        this.baseUsers = that.baseUsers;
        this.baseUsersTenant = that.baseUsersTenant;
    }

    public String getDefinitionName() {
        return definitionName;
    }

    public String getRelease() {
        return release;
    }

    public boolean isAppDynamicsEnabled() {
        return appDynamicsEnabled;
    }

    public String getRdsInstanceType() {
        return rdsInstanceType;
    }

    public String getRdsSnapshot() {
        return rdsSnapshot;
    }

    public String getApiInstanceType() {
        return apiInstanceType;
    }

    public int getApiInstanceCount() {
        return apiInstanceCount;
    }

    public String getApiServerId() {
        return apiServerId;
    }

    public String getAuthInstanceType() {
        return authInstanceType;
    }

    public int getAuthInstanceCount() {
        return authInstanceCount;
    }

    public String getAuthServerId() {
        return authServerId;
    }

    public String getGenInstanceType() {
        return genInstanceType;
    }

    public int getGenInstanceCount() {
        return genInstanceCount;
    }

    public String getGenServerId() {
        return genServerId;
    }

    public String getTestInstanceType() {
        return testInstanceType;
    }

    public int getTestInstanceCount() {
        return testInstanceCount;
    }

    public String getTestServerId() {
        return testServerId;
    }

    /**
     * Returns an empty immutable list when no base users were stored. Otherwise it returns a
     * read-only view, so the list can't be modified through this getter, but it still reflects the
     * underlying list.
     */
    public @NonNull List<PSRBaseUser> getBaseUsers() {
        return baseUsers == null ? List.of() : Collections.unmodifiableList(baseUsers);
    }

    /**
     * May return null when the stored record has no TestBaseTenant value, because this getter has
     * no default, unlike getBaseUsers.
     */
    public String getBaseUsersTenant() {
        return baseUsersTenant;
    }

}
