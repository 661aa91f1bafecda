// Stand-in for the platform's fetch result set.
package net.sysaza.dataaccess.nate;

import java.util.Iterator;

import net.sysaza.standin.StandInStore;

import org.bson.Document;

public final class ResultSet implements AutoCloseable {

    private final String table;
    private final Iterator<Document> records;

    ResultSet(String table, Iterator<Document> records) {
        this.table = table;
        this.records = records;
    }

    public boolean hasNext() {
        return records.hasNext();
    }

    public NateRecord next() {
        final Document data = records.next();
        return new NateRecord.Builder().table(table).nwId(data.getString(StandInStore.NW_ID)).dataDocument(data)
            .baseVersion(data.getString(NateService.BASE_VERSION)).build();
    }

    @Override
    public void close() {
    }
}
