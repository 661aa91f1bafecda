// Stand-in for the platform's marker of a job's stored results.
package net.sysaza.batch;

public interface BatchJobResults {
}
