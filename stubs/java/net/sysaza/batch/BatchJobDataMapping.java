// Stand-in for the platform's job data mapping; the stand-in maps no data between jobs.
package net.sysaza.batch;

public interface BatchJobDataMapping {
}
