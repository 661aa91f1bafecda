// Stand-in for the platform's job event notification; the stand-in sends none.
package net.sysaza.batch;

public interface BatchJobEventNotification {
}
