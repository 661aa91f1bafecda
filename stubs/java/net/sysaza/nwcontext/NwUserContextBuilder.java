// Stand-in for the platform's user context builder.
package net.sysaza.nwcontext;

public final class NwUserContextBuilder {

    private final String user;
    private String tenant;
    private String zone;
    private String lifecycle;
    private boolean forceLoglevel;

    public NwUserContextBuilder(String user) {
        this.user = user;
    }

    public NwUserContextBuilder setTenant(String tenant) {
        this.tenant = tenant;
        return this;
    }

    public NwUserContextBuilder setZone(String zone) {
        this.zone = zone;
        return this;
    }

    public NwUserContextBuilder setLifecycle(String lifecycle) {
        this.lifecycle = lifecycle;
        return this;
    }

    public NwUserContextBuilder setForceLoglevel(boolean forceLoglevel) {
        this.forceLoglevel = forceLoglevel;
        return this;
    }

    /** The stand-in runs everything in the caller's thread, so the context has no async mode. */
    public NwUserContextBuilder setAsyncType(boolean asyncType) {
        return this;
    }

    /** The stand-in never cancels a long-running logic block. */
    public NwUserContextBuilder cancelLongRunningLb(boolean cancel) {
        return this;
    }

    public NwUserContext build() {
        return new NwUserContext(user, tenant, zone, lifecycle, forceLoglevel);
    }
}
