/*
 * One row of the template's key-mapping subtable, linking a required CFNwKey to a required
 * CFAwsKey. CloudFormationTemplate drops any row where either key is blank and serves the
 * remaining pairs through getAwsKey.
 */
package net.sysaza.psr;

import java.io.Serializable;

import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

@NwDataEnabled
public final class CloudFormationNwAwsKeyMapping extends NwGenericObject implements Serializable {

    @SuppressWarnings("unused")
    @NwDataField(key = "CFNwKey", type = NwDataFieldType.TEXT, required = true)
    private String nwKey;

    @SuppressWarnings("unused")
    @NwDataField(key = "CFAwsKey", type = NwDataFieldType.TEXT, required = true)
    private String awsKey;

    public String getNwKey() {
        return nwKey;
    }

    public String getAwsKey() {
        return awsKey;
    }
}
