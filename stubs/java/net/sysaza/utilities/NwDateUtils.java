// Stand-in for the platform's date helpers.
package net.sysaza.utilities;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public final class NwDateUtils {

    private NwDateUtils() {
    }

    public static String toISODateTime(ZonedDateTime dateTime) {
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(dateTime);
    }
}
