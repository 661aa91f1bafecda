// Stand-in for the platform's cloud database details and the database's DB records.
package net.sysaza.cloudadmin;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.standin.StandInStore;
import net.sysaza.utilities.data.NwDataFieldType;

import org.bson.Document;

public final class CloudDatabases {

    public static final Map.Entry<String, BdmType> DATABASES_TABLE_ENTRY = Map.entry("znwDatabases", BdmType.CLOUDAUTH);
    public static final Map<String, NwDataFieldType> ZNW_DATABASES_FIELD_TYPES = Map.of(
        "DatabaseKey", NwDataFieldType.TEXT, "URL", NwDataFieldType.TEXT, "SecretName", NwDataFieldType.TEXT,
        "CloudSchema", NwDataFieldType.TEXT, "Description", NwDataFieldType.TEXT);

    private final String cloudSchema;

    private CloudDatabases(String cloudSchema) {
        this.cloudSchema = cloudSchema;
    }

    /** Holds the given details; the stand-in keeps only the schema. */
    public static CloudDatabases createDbDetails(String databaseKey, String dbName, String username, String password,
                                                 String url, String cloudSchema, boolean cached) {
        return new CloudDatabases(cloudSchema);
    }

    /** The details of the live database record with this DatabaseKey; throws when there is none. */
    public static CloudDatabases createDbDetails(String databaseKey) {
        final Document record = StandInStore.get().findStored(DATABASES_TABLE_ENTRY.getKey(),
            new Document("DatabaseKey", databaseKey));
        if (record == null) {
            throw new IllegalArgumentException("No database record with DatabaseKey " + databaseKey);
        }
        return new CloudDatabases(record.getString("CloudSchema"));
    }

    public String getCloudSchema() {
        return cloudSchema;
    }
}
