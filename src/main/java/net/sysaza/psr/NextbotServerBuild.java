/*
 * Finds the newest build record for a release in the CLOUDADMIN store and exposes its release,
 * build number and server jar URI. loadLatestByRelease filters on the live record id and the
 * release, sorts by build number and keeps one row. It maps that row onto a new object and throws
 * when no row matches.
 */
package net.sysaza.psr;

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
public final class NextbotServerBuild extends NwGenericObject {

    private static final String SB_KEY_PREFIX = "SB";
    /**
     * These constants serve both as the annotation keys and in the query's filter and sort, so the
     * stored field names and the query cannot drift apart.
     */
    static final String SB_RELEASE_KEY = SB_KEY_PREFIX + "Release";
    static final String SB_BUILD_NUM_KEY = SB_KEY_PREFIX + "BuildNum";
    static final String SB_SERVER_JAR_URI_KEY = SB_KEY_PREFIX + "ServerJarURI";
    private static final String TABLE_NAME = "NextbotServerBuild";
    private static final BdmType BDM_TYPE = BdmType.CLOUDADMIN;
    static final Map.Entry<String, BdmType> TABLE_ENTRY = Map.entry(TABLE_NAME, BDM_TYPE);
    private static final Map<String, NwDataFieldType> FIELD_TYPE_MAP =
        NwDataUtils.getFieldsTypeMap(NextbotServerBuild.class, true);

    @SuppressWarnings("unused")
    @NwDataField(key = SB_RELEASE_KEY, type = NwDataFieldType.TEXT)
    private String release;

    @SuppressWarnings("unused")
    @NwDataField(key = SB_BUILD_NUM_KEY, type = NwDataFieldType.NUMBER,
        mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private Integer buildNum;

    @SuppressWarnings("unused")
    @NwDataField(key = SB_SERVER_JAR_URI_KEY, type = NwDataFieldType.TEXT)
    private String serverJarURI;

    /**
     * Never returns null: when no live record has this release, it throws PSRRuntimeException with
     * NEXTBOT_SERVER_BUILD_MISSING and the release.
     */
    static @NonNull NextbotServerBuild loadLatestByRelease(@NonNull final NwContext nwCtx, @NonNull final String release)
        throws NwException {
        final NwDbQueryStatement queryStatement =
            new NwDbQueryStatementLowLevelBuilder(nwCtx, TABLE_ENTRY)
                .setFieldTypeMap(FIELD_TYPE_MAP)
                .setSkipNateProcessing(true)
                .setFilterCriteria(
                    new Document("nwNateId", NateRecordType.LIVE_NATE_ID).append(SB_RELEASE_KEY, release))
                .setSortOrder(List.of("-" + SB_BUILD_NUM_KEY))
                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                .build();

        // Try-with-resources closes the result set on both the return path and the throw path.
        try (final NwDbQueryResultSet resultSet =
            queryStatement.execute(NwDbConnection.getConnection(nwCtx, BDM_TYPE))) {

            if (!resultSet.hasNext()) {
                throw new PSRRuntimeException(PSRRuntimeException.ErrorCode.NEXTBOT_SERVER_BUILD_MISSING, release);
            }
            return NwDataUtils.documentToObject(NextbotServerBuild.class, resultSet.next());
        }
    }

    public String getRelease() {
        return release;
    }

    public int getBuildNum() {
        return buildNum;
    }

    public String getServerJarURI() {
        return serverJarURI;
    }
}
