// Stand-in for the platform's query result set.
package net.sysaza.nwdb;

import java.util.Iterator;

import org.bson.Document;

public final class NwDbQueryResultSet implements AutoCloseable {

    private final Iterator<Document> records;

    NwDbQueryResultSet(Iterator<Document> records) {
        this.records = records;
    }

    public boolean hasNext() {
        return records.hasNext();
    }

    public Document next() {
        return records.next();
    }

    @Override
    public void close() {
    }
}
