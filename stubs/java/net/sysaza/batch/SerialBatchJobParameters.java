// Stand-in for the platform's parameters of jobs that run one after another.
package net.sysaza.batch;

public interface SerialBatchJobParameters extends BatchJobParameters {
}
