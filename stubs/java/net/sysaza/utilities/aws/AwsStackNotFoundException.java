// Stand-in for the platform's error of a stack that does not exist.
package net.sysaza.utilities.aws;

public class AwsStackNotFoundException extends AwsUtilitiesRuntimeException {

    public AwsStackNotFoundException(String stackName) {
        super(ErrorCode.STACK_NOT_FOUND, new Object[] {stackName});
    }
}
