// Stand-in for the platform's base record: every record has an nwId and a base version.
package net.sysaza.metadata.tables;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

@NwDataEnabled
public abstract class NwGenericObject {

    @NwDataField(key = "nwId", type = NwDataFieldType.ID)
    private String nwId;

    @NwDataField(key = "nwBaseVersion", type = NwDataFieldType.TEXT)
    private String nwBaseVersion;

    public String getNwId() {
        return nwId;
    }

    public String getBaseVersionRaw() {
        return nwBaseVersion;
    }
}
