/*
 * Holds a user name, a count and a copyPw flag mapped from the TestBaseUser fields and read
 * through getters. The count and flag are primitives, so they start at 0 and false when nothing
 * sets them.
 */
package net.sysaza.psr;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

@NwDataEnabled
public class PSRBaseUser {

    @SuppressWarnings("unused")
    @NwDataField(key = "TestBaseUser", type = NwDataFieldType.TEXT)
    private String userName;

    @SuppressWarnings("unused")
    @NwDataField(key = "TestBaseUserCount", type = NwDataFieldType.NUMBER)
    private int count;

    @SuppressWarnings("unused")
    @NwDataField(key = "TestBaseUserCopyPw", type = NwDataFieldType.TRUEFALSE)
    private boolean copyPw;

    public String getUserName() {
        return userName;
    }

    public int getCount() {
        return count;
    }

    public boolean isCopyPw() {
        return copyPw;
    }
}
