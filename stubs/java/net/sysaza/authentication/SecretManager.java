// Stand-in for the platform's secrets: AWS secrets from the store's AwsSecrets table, and the database's secret records.
package net.sysaza.authentication;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.standin.StandInStore;
import net.sysaza.utilities.aws.AwsUtilitiesRuntimeException;
import net.sysaza.utilities.data.NwDataFieldType;

import org.bson.Document;

public final class SecretManager {

    public static final Map.Entry<String, BdmType> SECRET_TABLE_ENTRY = Map.entry("znwSecrets", BdmType.CLOUDAUTH);
    public static final Map<String, NwDataFieldType> SECRET_FIELD_TYPES =
        Map.of("SecretName", NwDataFieldType.TEXT, "Description", NwDataFieldType.TEXT);

    static final String AWS_SECRETS_TABLE = "AwsSecrets";
    static final String SECRET_NAME = "SecretName";

    private SecretManager() {
    }

    /** The secret's values (username, password); throws SECRET_NOT_FOUND for an unknown name. */
    public static Document getAwsSecretValue(String secretName) {
        final Document secret = StandInStore.get().findStored(AWS_SECRETS_TABLE, new Document(SECRET_NAME, secretName));
        if (secret == null) {
            throw new AwsUtilitiesRuntimeException(AwsUtilitiesRuntimeException.ErrorCode.SECRET_NOT_FOUND,
                new Object[] {secretName});
        }
        return (Document) StandInStore.copy(secret);
    }

    /** Stores a secret with a generated username and password, as an RDS template's secret would be. */
    public static void createAwsSecret(String secretName) {
        StandInStore.get().insert(AWS_SECRETS_TABLE, new Document(SECRET_NAME, secretName)
            .append("username", "psr_" + StandInStore.newId().substring(0, 8))
            .append("password", StandInStore.newId()));
    }

    public static void deleteAwsSecret(String secretName) {
        StandInStore.get().table(AWS_SECRETS_TABLE).removeIf(secret -> secretName.equals(secret.get(SECRET_NAME)));
    }
}
