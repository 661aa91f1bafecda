// Stand-in for the platform's localized message lookup: ResourceBundle text formatted with MessageFormat.
package net.sysaza.utilities;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public final class NwMessageUtils {

    private NwMessageUtils() {
    }

    /** Throws MissingResourceException when the bundle or the key is missing. */
    public static String getLocalizedMessage(Locale locale, String bundleName, String key, String[] args) {
        final Locale messageLocale = locale == null ? Locale.getDefault() : locale;
        final String pattern = ResourceBundle.getBundle(bundleName, messageLocale).getString(key);
        return new MessageFormat(pattern, messageLocale).format(args == null ? new Object[0] : args);
    }
}
