// Stand-in for the platform's error log severities.
package net.sysaza.utilities.exceptions;

public enum ErrorLogSeverity {
    INFO,
    WARNING,
    ERROR
}
