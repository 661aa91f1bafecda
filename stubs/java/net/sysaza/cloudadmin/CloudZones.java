// Stand-in for the platform's zone records of a database.
package net.sysaza.cloudadmin;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.utilities.data.NwDataFieldType;

public final class CloudZones {

    public static final Map.Entry<String, BdmType> TABLE_ENTRY = Map.entry("znwZones", BdmType.CLOUDAUTH);
    public static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = Map.of("Zone", NwDataFieldType.TEXT,
        "ZoneProxyHost", NwDataFieldType.TEXT, "NotifyExtConnect", NwDataFieldType.TEXT);

    private CloudZones() {
    }
}
