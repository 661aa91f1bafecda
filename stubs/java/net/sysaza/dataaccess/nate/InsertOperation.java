// Stand-in for the platform's insert: gives the record an nwId, the live nate id and a base version, runs the table's insert logic block and stores its output.
package net.sysaza.dataaccess.nate;

import java.util.function.Supplier;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.standin.StandInStore;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public final class InsertOperation {

    private final NwContext nwCtx;
    private final NateRecord nateRecord;

    InsertOperation(NwContext nwCtx, NateRecord nateRecord) {
        this.nwCtx = nwCtx;
        this.nateRecord = nateRecord;
    }

    public NateRecord execute() throws NwException {
        Document data = (Document) StandInStore.copy(nateRecord.getDataDocument());
        final String nwId = StandInStore.newId();
        data.put(StandInStore.NW_ID, nwId);
        data.put(NateService.BASE_VERSION, StandInStore.newId());
        final Supplier<? extends LogicBlockBase> logicBlock =
            NateService.getService().getInsertLogicBlock(nateRecord.getTable());
        if (logicBlock != null) {
            data = logicBlock.get().run(nwCtx, new LogicBlockInput(data)).getOutputRecordData();
            data.put(StandInStore.NW_ID, nwId);
        }
        final Document stored = StandInStore.get().insert(nateRecord.getTable(), data);
        return new NateRecord.Builder().table(nateRecord.getTable()).nwId(nwId).dataDocument(stored)
            .baseVersion(stored.getString(NateService.BASE_VERSION)).build();
    }
}
