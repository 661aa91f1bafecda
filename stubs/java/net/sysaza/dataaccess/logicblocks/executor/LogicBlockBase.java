// Stand-in for the platform's logic block base: the host hands each run its context.
package net.sysaza.dataaccess.logicblocks.executor;

import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

public abstract class LogicBlockBase {

    private NwContext nwContext;

    public abstract LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException;

    /** Runs the block in the caller's context. */
    public final LogicBlockOutput run(NwContext context, LogicBlockInput logicBlockInput) throws NwException {
        this.nwContext = context;
        return execute(logicBlockInput);
    }

    protected NwContext getNwContext() {
        return nwContext;
    }
}
