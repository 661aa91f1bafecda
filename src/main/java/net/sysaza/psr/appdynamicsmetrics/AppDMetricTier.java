package net.sysaza.psr.appdynamicsmetrics;

/**
 * The server tiers metrics are gathered for; each maps to one of the stack instance's server ids.
 */
public enum AppDMetricTier {
    API,
    AUTH,
    GEN
}
