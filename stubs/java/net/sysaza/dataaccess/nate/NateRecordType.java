// Stand-in for the platform's record kinds: only the live record's nate id is used here.
package net.sysaza.dataaccess.nate;

public final class NateRecordType {

    public static final String LIVE_NATE_ID = "LIVE";

    private NateRecordType() {
    }
}
