// Stand-in for the platform's fetch specification: table, filter and paging.
package net.sysaza.dataaccess.nate;

import net.sysaza.nwdb.nwdbimpl.Paging;

import org.bson.Document;

public final class FetchSpecification {

    public static final Paging LIMIT_ONE_OFFSET_ZERO = Paging.LIMIT_ONE_OFFSET_ZERO;

    private final String table;
    private final Document filterCriteria;
    private final Paging paging;

    private FetchSpecification(Builder builder) {
        this.table = builder.table;
        this.filterCriteria = builder.filterCriteria;
        this.paging = builder.paging;
    }

    String getTable() {
        return table;
    }

    Document getFilterCriteria() {
        return filterCriteria;
    }

    Paging getPaging() {
        return paging;
    }

    public static final class Builder {

        private String table;
        private Document filterCriteria = new Document();
        private Paging paging;

        public Builder setTable(String table) {
            this.table = table;
            return this;
        }

        public Builder setFilterCriteria(Document filterCriteria) {
            this.filterCriteria = filterCriteria;
            return this;
        }

        public Builder setPaging(Paging paging) {
            this.paging = paging;
            return this;
        }

        /** The stand-in never counts records. */
        public Builder setSkipRecordCount(boolean skip) {
            return this;
        }

        /** The stand-in never counts records. */
        public Builder setForceSkipRecordCount(boolean skip) {
            return this;
        }

        public FetchSpecification build() {
            return new FetchSpecification(this);
        }
    }
}
