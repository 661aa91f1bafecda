package net.sysaza.psr;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * Row of a stack instance's PSRSITestUsers subtable: one test user created from a base user, with
 * its password.
 */
@NwDataEnabled
public class PSRTestUser {

    @SuppressWarnings("unused")
    @NwDataField(key = "PSRSITestUserName", type = NwDataFieldType.TEXT)
    private String userName;

    @SuppressWarnings("unused")
    @NwDataField(key = "PSRSITestUserPassword", type = NwDataFieldType.TEXT)
    private String password;

    public PSRTestUser() {
    }

    PSRTestUser(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }
}
