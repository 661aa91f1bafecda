// Stand-in for the platform's error code contract: a code names its message key and bundle.
package net.sysaza.utilities.exceptions;

public interface ErrorCodeBase {

    /** The key of the message in the resource bundle. */
    String getResourceBundleKey();

    ErrorLogSeverity getErrorLogSeverity();

    /** The resource bundle's base name. */
    String getErrorType();
}
