// Stand-in for the platform's query paging.
package net.sysaza.nwdb.nwdbimpl;

public final class Paging {

    public static final Paging LIMIT_ONE_OFFSET_ZERO = new Paging(1, 0);

    private final int limit;
    private final int offset;

    public Paging(int limit, int offset) {
        this.limit = limit;
        this.offset = offset;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }
}
