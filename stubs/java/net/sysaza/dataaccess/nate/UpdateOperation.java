// Stand-in for the platform's update: replaces the live record's data and gives it a new base version.
package net.sysaza.dataaccess.nate;

import net.sysaza.standin.StandInStore;

import org.bson.Document;

public final class UpdateOperation {

    private final NateRecord nateRecord;

    UpdateOperation(NateRecord nateRecord) {
        this.nateRecord = nateRecord;
    }

    public NateRecord execute() {
        final Document data = (Document) StandInStore.copy(nateRecord.getDataDocument());
        data.put(NateService.BASE_VERSION, StandInStore.newId());
        final Document filter = new Document(StandInStore.NW_ID, nateRecord.getNwId())
            .append(StandInStore.NW_NATE_ID, NateRecordType.LIVE_NATE_ID);
        if (StandInStore.get().update(nateRecord.getTable(), filter, data, false) == 0) {
            throw new IllegalStateException("No live " + nateRecord.getTable() + " record " + nateRecord.getNwId());
        }
        return new NateRecord.Builder().table(nateRecord.getTable()).nwId(nateRecord.getNwId()).dataDocument(data)
            .baseVersion(data.getString(NateService.BASE_VERSION)).build();
    }
}
