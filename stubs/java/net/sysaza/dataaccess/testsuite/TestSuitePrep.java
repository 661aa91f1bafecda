// Stand-in for the platform's test suite preparation: creates the test users of a server test suite.
package net.sysaza.dataaccess.testsuite;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.standin.StandInStore;

import org.bson.Document;

public final class TestSuitePrep {

    static final String USERS_TABLE = "znwUsers";
    private static final String PASSWORD = "Password";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The stand-in keeps no audit of who creates users, so neither is kept. */
    public TestSuitePrep(NwContext nwCtx, String user) {
    }

    /**
     * For each base user row, Count copies of the base user of the suite's tenant, named after it
     * with a number, with its password when CopyPw is set and a generated one otherwise. Returns
     * name to password.
     */
    public Map<String, String> createUsersPsr(NwDbConnection connection, Document serverTestSuite) {
        final String tenant = serverTestSuite.getString("TestBaseTenant");
        final Map<String, String> created = new LinkedHashMap<>();
        for (Document baseUser : serverTestSuite.getList("ServerTestBaseUsers", Document.class)) {
            final String baseName = baseUser.getString("TestBaseUser");
            final Document base = StandInStore.get().findStored(USERS_TABLE,
                new Document("UserName", baseName).append("Tenant", tenant));
            if (base == null) {
                throw new IllegalArgumentException("No base user " + baseName + " in tenant " + tenant);
            }
            for (int i = 1; i <= baseUser.get("TestBaseUserCount", Number.class).intValue(); i++) {
                final String password = baseUser.getBoolean("TestBaseUserCopyPw", false)
                    ? base.getString(PASSWORD) : Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
                final Document user = (Document) StandInStore.copy(base);
                user.remove(StandInStore.NW_ID);
                user.append("UserName", baseName + i).append(PASSWORD, password);
                StandInStore.get().insert(USERS_TABLE, user);
                created.put(baseName + i, password);
            }
        }
        return created;
    }
}
