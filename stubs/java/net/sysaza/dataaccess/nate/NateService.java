// Stand-in for the platform's record service over the stand-in store; inserts run the table's insert logic block.
package net.sysaza.dataaccess.nate;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.nwcontext.NwContext;

public final class NateService {

    static final String BASE_VERSION = "nwBaseVersion";

    private static final NateService SERVICE = new NateService();

    private final Map<String, Supplier<? extends LogicBlockBase>> insertLogicBlocks = new HashMap<>();

    private NateService() {
    }

    public static NateService getService() {
        return SERVICE;
    }

    /** Registers the logic block that runs on each insert into the table. */
    public void registerInsertLogicBlock(String table, Supplier<? extends LogicBlockBase> logicBlock) {
        insertLogicBlocks.put(table, logicBlock);
    }

    Supplier<? extends LogicBlockBase> getInsertLogicBlock(String table) {
        return insertLogicBlocks.get(table);
    }

    public InsertOperation createInsertOperation(NwContext nwCtx, NateRecord nateRecord) {
        return new InsertOperation(nwCtx, nateRecord);
    }

    public FetchOperation createFetchOperation(NwContext nwCtx, FetchSpecification fetchSpecification) {
        return new FetchOperation(fetchSpecification);
    }

    public UpdateOperation createUpdateOperation(NwContext nwCtx, NateRecord nateRecord) {
        return new UpdateOperation(nateRecord);
    }
}
