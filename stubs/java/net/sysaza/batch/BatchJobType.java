// Stand-in for the platform's batch job types: the PSR jobs and the stand-in's own automation and data generation jobs.
package net.sysaza.batch;

public enum BatchJobType {
    V2_PSR_CREATE_STACK_INSTANCE,
    V2_PSR_DELETE_STACK_INSTANCE,
    V2_PSR_DATA_GEN,
    V2_PSR_APPD_METRIC_EXTRACT,
    V2_PSR_PERFORMANCE_METRICS,
    V2_AUTOMATION,
    V2_DATA_GEN
}
