// Stand-in for the platform's handle on one CloudFormation stack.
package net.sysaza.utilities.aws;

import net.sysaza.authentication.SecretManager;

import org.bson.Document;

public final class AwsStack {

    private final String stackName;

    /** The stand-in finds stacks by name alone, so the stack id is not kept. */
    public AwsStack(String stackName, String stackId) {
        this.stackName = stackName;
    }

    public String getStackName() {
        return stackName;
    }

    /** The stack's status, or null when no stack has this name. */
    public String getStatus(AwsClient awsClient) {
        final Document stack = awsClient.findStack(stackName);
        return stack == null ? null : stack.getString(AwsClient.STATUS);
    }

    /** The stand-in's stacks start at once: the stack is complete when this returns. */
    public void waitUntilStarted(AwsClient awsClient) {
        awsClient.requireStack(stackName).put(AwsClient.STATUS, "CREATE_COMPLETE");
    }

    /** Removes the stack and its secret. */
    public void waitUntilDeleted(AwsClient awsClient) {
        awsClient.removeStack(awsClient.requireStack(stackName));
        SecretManager.deleteAwsSecret(stackName);
    }
}
