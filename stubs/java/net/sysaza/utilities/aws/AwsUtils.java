// Stand-in for the platform's CloudFormation calls over the stand-in client.
package net.sysaza.utilities.aws;

import java.util.Map;
import java.util.Objects;

import net.sysaza.authentication.SecretManager;

import org.bson.Document;

public final class AwsUtils {

    private AwsUtils() {
    }

    /**
     * Stores the stack as CREATE_IN_PROGRESS with its template URL and parameters, and a secret
     * named after it. A name already in use is refused.
     */
    public static void startStackFromTemplateURL(AwsClient awsClient, String stackName, String templateUrl,
                                                 Map<String, String> parameters) {
        if (awsClient.findStack(stackName) != null) {
            throw new AwsUtilitiesRuntimeException(AwsUtilitiesRuntimeException.ErrorCode.STACK_ALREADY_EXISTS,
                new Object[] {stackName});
        }
        final Document stackParameters = new Document();
        parameters.forEach((key, value) ->
            stackParameters.put(Objects.requireNonNull(key, "A stack parameter has no AWS key"), value));
        awsClient.addStack(new Document(AwsClient.STACK_NAME, stackName).append("TemplateURL", templateUrl)
            .append("Parameters", stackParameters).append(AwsClient.STATUS, "CREATE_IN_PROGRESS"));
        SecretManager.createAwsSecret(stackName);
    }

    /** Marks the stack DELETE_IN_PROGRESS; throws AwsStackNotFoundException for an unknown stack. */
    public static void deleteStack(AwsClient awsClient, AwsStack awsStack) {
        awsClient.requireStack(awsStack.getStackName()).put(AwsClient.STATUS, "DELETE_IN_PROGRESS");
    }
}
