// Stand-in for the platform's user context, built by NwUserContextBuilder.
package net.sysaza.nwcontext;

import java.util.Locale;
import java.util.UUID;

public final class NwUserContext implements NwContext {

    private final String user;
    private final String tenant;
    private final String zone;
    private final String lifecycle;
    private final boolean forceLoglevel;
    private final String token = UUID.randomUUID().toString();

    NwUserContext(String user, String tenant, String zone, String lifecycle, boolean forceLoglevel) {
        this.user = user;
        this.tenant = tenant;
        this.zone = zone;
        this.lifecycle = lifecycle;
        this.forceLoglevel = forceLoglevel;
    }

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public String getTenant() {
        return tenant;
    }

    @Override
    public String getZone() {
        return zone;
    }

    @Override
    public String getLifecycle() {
        return lifecycle;
    }

    @Override
    public Locale getLocale() {
        return Locale.getDefault();
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public boolean isForceLoglevel() {
        return forceLoglevel;
    }

    @Override
    public void commit() {
    }

    @Override
    public void close() {
    }
}
