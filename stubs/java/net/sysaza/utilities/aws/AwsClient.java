// Stand-in for the AWS CloudFormation client: stacks are records of the stand-in store's AwsStacks table.
package net.sysaza.utilities.aws;

import net.sysaza.standin.StandInStore;

import org.bson.Document;

public final class AwsClient implements AutoCloseable {

    static final String STACKS_TABLE = "AwsStacks";
    static final String STACK_NAME = "StackName";
    static final String STATUS = "Status";

    AwsClient() {
    }

    /** The live stack record, or null for an unknown stack. */
    Document findStack(String stackName) {
        return StandInStore.get().findStored(STACKS_TABLE, new Document(STACK_NAME, stackName));
    }

    /** The live stack record; throws AwsStackNotFoundException for an unknown stack. */
    Document requireStack(String stackName) {
        final Document stack = findStack(stackName);
        if (stack == null) {
            throw new AwsStackNotFoundException(stackName);
        }
        return stack;
    }

    void addStack(Document stack) {
        StandInStore.get().insert(STACKS_TABLE, stack);
    }

    void removeStack(Document stack) {
        StandInStore.get().table(STACKS_TABLE).remove(stack);
    }

    @Override
    public void close() {
    }
}
