/*
 * One row of the template's own parameter subtable, pairing a required CFNwKey with an optional
 * CFValue. CloudFormationTemplate keeps only rows with a non-blank key and looks their values up
 * through getNwParam.
 */
package net.sysaza.psr;

import java.io.Serializable;

import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

@NwDataEnabled
public final class CloudFormationNwParameter extends NwGenericObject implements Serializable {

    @SuppressWarnings("unused")
    @NwDataField(key = "CFNwKey", type = NwDataFieldType.TEXT, required = true)
    private String nwKey;

    @SuppressWarnings("unused")
    @NwDataField(key = "CFValue", type = NwDataFieldType.TEXT)
    private String value;

    public String getNwKey() {
        return nwKey;
    }

    public String getValue() {
        return value;
    }
}
