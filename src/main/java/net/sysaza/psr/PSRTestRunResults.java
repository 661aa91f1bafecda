/*
 * Holds counts of successful, failed and failed-to-run suites for one named test suite, stored as
 * subtable rows of a test run. The name uses the same key as a suite entry's name.
 */
package net.sysaza.psr;

import java.io.Serializable;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

@NwDataEnabled
public class PSRTestRunResults implements Serializable
{
   @NwDataField(key = PSRTestRun.PSR_TEST_SUITE, type =  NwDataFieldType.TEXT)
   private String name;
   /**
    * Primitive ints, so a count never set is 0 rather than null.
    */
   @NwDataField(key = "NWATTestSuitesSuccessful", type = NwDataFieldType.NUMBER)
   private int succesfulTestSuites;
   @NwDataField(key = "NWATTestSuitesFailed", type = NwDataFieldType.NUMBER)
   private int failedTestSuites;
   @NwDataField(key = "NWATTestSuitesFailedToRun", type = NwDataFieldType.NUMBER)
   private int failedToRunSuites;

   public void setFailedTestSuites(int failedTestSuites)
   {
      this.failedTestSuites = failedTestSuites;
   }

   public int getFailedTestSuites()
   {
      return failedTestSuites;
   }

   /**
    * Setter and getter names differ from the field: setTestSuiteName writes name and getTestSuite
    * reads it.
    */
   public void setTestSuiteName(String name)
   {
      this.name = name;
   }

   public String getTestSuite()
   {
      return name;
   }

   public void setFailedToRunSuites(int failedToRunSuites)
   {
      this.failedToRunSuites = failedToRunSuites;
   }

   public int getFailedToRunSuites()
   {
      return failedToRunSuites;
   }

   public void setSuccesfulTestSuites(int succesfulTestSuites)
   {
      this.succesfulTestSuites = succesfulTestSuites;
   }

   public int getSuccesfulTestSuites()
   {
      return succesfulTestSuites;
   }
}
