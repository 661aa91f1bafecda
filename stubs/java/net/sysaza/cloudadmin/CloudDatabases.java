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

    private final String databaseKey;
    private final String dbName;
    private final String username;
    private final String password;
    private final String url;
    private final String cloudSchema;
    private final boolean cached;

    private CloudDatabases(String databaseKey, String dbName, String username, String password, String url,
                           String cloudSchema, boolean cached) {
        this.databaseKey = databaseKey;
        this.dbName = dbName;
        this.username = username;
        this.password = password;
        this.url = url;
        this.cloudSchema = cloudSchema;
        this.cached = cached;
    }

    /** Holds the given details. */
    public static CloudDatabases createDbDetails(String databaseKey, String dbName, String username, String password,
                                                 String url, String cloudSchema, boolean cached) {
        return new CloudDatabases(databaseKey, dbName, username, password, url, cloudSchema, cached);
    }

    /** The details of the live database record with this DatabaseKey; throws when there is none. */
    public static CloudDatabases createDbDetails(String databaseKey) {
        final Document record = StandInStore.get().findStored(DATABASES_TABLE_ENTRY.getKey(),
            new Document("DatabaseKey", databaseKey));
        if (record == null) {
            throw new IllegalArgumentException("No database record with DatabaseKey " + databaseKey);
        }
        return new CloudDatabases(databaseKey, null, null, null, record.getString("URL"),
            record.getString("CloudSchema"), true);
    }

    public String getCloudSchema() {
        return cloudSchema;
    }
}
