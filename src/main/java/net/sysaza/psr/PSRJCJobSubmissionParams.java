/*
 * Fixed submission settings that PSRDataGenJob passes for every child it queues. The composition
 * id and name, notification user, message definition, action and description are all null. The
 * data mappings and event notifications are empty lists, and skipping on dependency failure is on.
 */
package net.sysaza.psr;

import java.util.Collection;
import java.util.List;

import net.sysaza.batch.BatchJobDataMapping;
import net.sysaza.batch.BatchJobEventNotification;
import net.sysaza.composer.JCJobSubmissionParams;

public class PSRJCJobSubmissionParams implements JCJobSubmissionParams {

    @Override
    public String getJobCompositionSubmissionId() {
        return null;
    }

    @Override
    public boolean shouldSkipOnDependencyFailure() {
        return true;
    }

    @Override
    public String getNotificationUser() {
        return null;
    }

    @Override
    public Collection<BatchJobDataMapping> getDataMappings() {
        // List.of gives an immutable empty list, so callers cannot add mappings to it.
        return List.of();
    }

    @Override
    public String getMessageDefName() {
        return null;
    }

    @Override
    public Collection<BatchJobEventNotification> getEventNotifications() {
        return List.of();
    }

    @Override
    public String getActionName() {
        return null;
    }

    @Override
    public String getJobCompositionName() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

}
