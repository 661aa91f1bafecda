package net.sysaza.psr;

/**
 * Represents possible status values for a PSR Test Run
 *
 */
public enum PSRTestRunStatus
{
   /**
    * Unlike PSRStackInstanceStatus, these constants carry no display label.
    */
   NEW,
   CREATING_PSR_STACK,
   GENERATING_DATA,
   DATA_GENERATION_COMPLETED,
   RUNNING_TESTS,
   TESTS_COMPLETED,
   GETTING_PERFORMANCE_METRICS,
   EXTRACTING_APPD_METRICS,
   DELETING_PSR_STACK,
   SUCCESS,
   ERROR
}
