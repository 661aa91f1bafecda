// Stand-in for the platform's job parameters contract.
package net.sysaza.batch;

import net.sysaza.nwcontext.NwContext;

public interface BatchJobParameters {

    String getSummary(NwContext nwCtx);
}
