// Stand-in for the platform's record envelope: table, nwId, data and base version.
package net.sysaza.dataaccess.nate;

import org.bson.Document;

public final class NateRecord {

    private final String table;
    private final String nwId;
    private final Document dataDocument;
    private final String baseVersion;

    private NateRecord(Builder builder) {
        this.table = builder.table;
        this.nwId = builder.nwId;
        this.dataDocument = builder.dataDocument;
        this.baseVersion = builder.baseVersion;
    }

    public String getTable() {
        return table;
    }

    public String getNwId() {
        return nwId;
    }

    public Document getDataDocument() {
        return dataDocument;
    }

    public String getBaseVersion() {
        return baseVersion;
    }

    public static final class Builder {

        private String table;
        private String nwId;
        private Document dataDocument = new Document();
        private String baseVersion;

        public Builder table(String table) {
            this.table = table;
            return this;
        }

        public Builder nwId(String nwId) {
            this.nwId = nwId;
            return this;
        }

        public Builder dataDocument(Document dataDocument) {
            this.dataDocument = dataDocument;
            return this;
        }

        public Builder baseVersion(String baseVersion) {
            this.baseVersion = baseVersion;
            return this;
        }

        public NateRecord build() {
            return new NateRecord(this);
        }
    }
}
