package net.sysaza.psr.appdynamicsmetrics;

/**
 * The statistics computed from a metric's values.
 */
public enum AppDMetricType {
    AVERAGE,
    STANDARD_DEVIATION,
    NINETY_FIFTH_PERCENTILE
}
