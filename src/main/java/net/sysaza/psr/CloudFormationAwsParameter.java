/*
 * One row of a CloudFormation template's AWS parameter subtable: a required key and an optional
 * text value, read through getters. CloudFormationTemplate skips rows whose key is blank and turns
 * a missing value into an empty string.
 */
package net.sysaza.psr;

import java.io.Serializable;

import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

@NwDataEnabled
public final class CloudFormationAwsParameter extends NwGenericObject implements Serializable {

    @SuppressWarnings("unused")
    @NwDataField(key = "CFAwsKey", type = NwDataFieldType.TEXT, required = true)
    private String awsKey;

    @SuppressWarnings("unused")
    @NwDataField(key = "CFValue", type = NwDataFieldType.TEXT)
    private String value;

    public String getAwsKey() {
        return awsKey;
    }

    public String getValue() {
        return value;
    }
}
