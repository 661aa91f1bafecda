// Stand-in for the platform's AWS client factory.
package net.sysaza.utilities.aws;

public final class AwsClientUtilities {

    private AwsClientUtilities() {
    }

    public static AwsClient getAwsClient() {
        return new AwsClient();
    }
}
