/*
 * Pairs a base tenant name with a list of base users under fixed keys. The no-argument constructor
 * leaves both null; the other keeps the given list reference as is.
 */
package net.sysaza.psr;

import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

@NwDataEnabled
public class ServerTestSuite
{
   @NwDataField(key = "TestBaseTenant", type = NwDataFieldType.TEXT)
   private String baseTenant;
   @NwDataField(key = "ServerTestBaseUsers", type = NwDataFieldType.SUBTABLE)
   private List<PSRBaseUser> baseUsers;

   public ServerTestSuite()
   {
   }

   public ServerTestSuite(String baseTenant, List<PSRBaseUser> baseUsers)
   {
      this.baseTenant = baseTenant;
      this.baseUsers = baseUsers;
   }
}
