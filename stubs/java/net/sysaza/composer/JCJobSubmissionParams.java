// Stand-in for the platform's settings of a job submitted from a job composition.
package net.sysaza.composer;

import java.util.Collection;

import net.sysaza.batch.BatchJobDataMapping;
import net.sysaza.batch.BatchJobEventNotification;

public interface JCJobSubmissionParams {

    String getJobCompositionSubmissionId();

    boolean shouldSkipOnDependencyFailure();

    String getNotificationUser();

    Collection<BatchJobDataMapping> getDataMappings();

    String getMessageDefName();

    Collection<BatchJobEventNotification> getEventNotifications();

    String getActionName();

    String getJobCompositionName();

    String getDescription();
}
