/*
 * Loads one CloudFormation template record by name from the CLOUDADMIN store and turns its three
 * subtables into lookup maps. load builds a query filtered on the live record id and the name,
 * limited to one result. It runs that query on a connection for the same store and maps the first
 * document onto a new object. After mapping, postDeserialize fills the three private maps from the
 * lists, so the getters that read those maps depend on that step having run.
 */
package net.sysaza.psr;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.aws.AwsUtilitiesRuntimeException;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public final class CloudFormationTemplate extends NwGenericObject implements Serializable {

    private static final String CF_TEMPLATE_NAME_KEY = "CFTemplateName";
    private static final String TABLE_NAME = "CloudFormationTemplate";
    private static final BdmType BDM_TYPE = BdmType.CLOUDADMIN;
    static final Map.Entry<String, BdmType> TABLE_ENTRY = Map.entry(TABLE_NAME, BDM_TYPE);
    /**
     * Built once from this class's annotated fields and passed to every load query as its field
     * type map.
     */
    private static final Map<String, NwDataFieldType> FIELD_TYPE_MAP =
        NwDataUtils.getFieldsTypeMap(CloudFormationTemplate.class, true);

    @NwDataField(key = CF_TEMPLATE_NAME_KEY, type = NwDataFieldType.TEXT, required = true)
    private String name;

    @SuppressWarnings("unused")
    @NwDataField(key = "CFTemplateUrl", type = NwDataFieldType.TEXT)
    private String url;

    @SuppressWarnings("unused")
    @NwDataField(key = "CFNwParameters", type = NwDataFieldType.SUBTABLE)
    private List<CloudFormationNwParameter> nwParamList;

    /**
     * Filled only by postDeserialize from nwParamList; it has no NwDataField annotation, so it is
     * never read from the stored record.
     */
    private Map<String, String> nwParamMap;

    @SuppressWarnings("unused")
    @NwDataField(key = "CFAwsParameters", type = NwDataFieldType.SUBTABLE)
    private List<CloudFormationAwsParameter> awsParamList;

    private Map<String, String> awsParamMap;

    @SuppressWarnings("unused")
    @NwDataField(key = "CFNwAwsKeyMap", type = NwDataFieldType.SUBTABLE)
    private List<CloudFormationNwAwsKeyMapping> nwAwsKeyList;

    /**
     * Lookup from nwKey to awsKey; like the other two maps, it stays null until postDeserialize
     * runs.
     */
    private Map<String, String> nwAwsKeyMap;

    /**
     * Never returns null: when no live record has this exact name, it throws
     * AwsUtilitiesRuntimeException with CF_TEMPLATE_NOT_FOUND and the name as its argument.
     */
    static @NonNull CloudFormationTemplate load(final NwContext nwCtx, final String templateName)
        throws NwException {
        final NwDbQueryStatement queryStatement =
            new NwDbQueryStatementLowLevelBuilder(nwCtx, TABLE_ENTRY)
                .setFieldTypeMap(FIELD_TYPE_MAP)
                .setSkipNateProcessing(true)
                .setFilterCriteria(
                    new Document("nwNateId", NateRecordType.LIVE_NATE_ID).append(CF_TEMPLATE_NAME_KEY, templateName))
                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                .build();

        try (final NwDbQueryResultSet resultSet =
            queryStatement.execute(NwDbConnection.getConnection(nwCtx, BDM_TYPE))) {

            if (!resultSet.hasNext()) {
                throw new AwsUtilitiesRuntimeException(AwsUtilitiesRuntimeException.ErrorCode.CF_TEMPLATE_NOT_FOUND,
                    new Object[]{templateName});
            }
            return NwDataUtils.documentToObject(CloudFormationTemplate.class, resultSet.next());
        }
    }

    /**
     * Runs after the document is mapped onto the fields. toUnmodifiableMap throws
     * IllegalStateException on a duplicate key, so two rows with the same non-blank key make the
     * whole load fail rather than one silently winning. A row with no value maps its key to an
     * empty value, as the maps hold no nulls.
     */
    @NwDataPostDeserialization
    private void postDeserialize() {
        // For rows ("region","x"), (" ","y") and ("stack",null) the map becomes {region=x,
        // stack=""}; the row with the blank key is dropped before collecting.
        nwParamMap = nwParamList.stream()
            .filter(p -> !StringUtils.isBlank(p.getNwKey()))
            .collect(Collectors.toUnmodifiableMap(CloudFormationNwParameter::getNwKey,
                p -> StringUtils.defaultString(p.getValue())));
        awsParamMap = awsParamList.stream()
            .filter(p -> !StringUtils.isBlank(p.getAwsKey()))
            .collect(Collectors.toUnmodifiableMap(CloudFormationAwsParameter::getAwsKey,
                p -> StringUtils.defaultString(p.getValue())));
        // Both keys must be non-blank: a row ("region"," ") is dropped, so getAwsKey("region")
        // returns null unless another row maps that key.
        nwAwsKeyMap = nwAwsKeyList.stream()
            .filter(p -> !StringUtils.isAnyBlank(p.getNwKey(), p.getAwsKey()))
            .collect(Collectors.toUnmodifiableMap(CloudFormationNwAwsKeyMapping::getNwKey,
                CloudFormationNwAwsKeyMapping::getAwsKey));
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns null for a key with no row, or whose row had a blank key; a row with no value gives
     * "".
     */
    public String getNwParam(final String nwKey) {
        return nwParamMap.get(nwKey);
    }

    /**
     * Returns the unmodifiable map itself, so any write through it throws
     * UnsupportedOperationException.
     */
    public Map<String, String> getAwsParamMap() {
        return awsParamMap;
    }

    public String getAwsKey(final String nwKey) {
        return nwAwsKeyMap.get(nwKey);
    }
}
