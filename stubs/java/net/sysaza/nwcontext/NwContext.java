// Stand-in for the platform's request context: who runs, where, and in which locale.
package net.sysaza.nwcontext;

import java.util.Locale;

import net.sysaza.utilities.exceptions.NwException;

public interface NwContext extends AutoCloseable {

    String getUser();

    String getTenant();

    String getZone();

    String getLifecycle();

    Locale getLocale();

    /** The bearer token the user's API calls carry. */
    String getToken();

    boolean isForceLoglevel();

    /** The stand-in store writes at once, so nothing is left to commit. */
    void commit() throws NwException;

    @Override
    void close();
}
