/*
 * One suite entry in a test run's definition: name, user count, duration, performance time and
 * flags for load and performance tests, keyed by PSRTestRun's constants. It declares no methods,
 * so its fields are filled only through the data mapping or reflection.
 */
package net.sysaza.psr;

import java.io.Serializable;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * Represents a single test suite.
 *
 */
@NwDataEnabled
public final class PSRTestSuite implements Serializable
{
   @NwDataField(key = PSRTestRun.PSR_TEST_SUITE, type = NwDataFieldType.TEXT)
   private String name;
   /**
    * Boxed, so a missing user count stays null, while the boolean flags below default to false.
    */
   @NwDataField(key = PSRTestRun.PSR_NUM_OF_USERS, type = NwDataFieldType.NUMBER,
                mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
   private Integer users;
   @NwDataField(key = PSRTestRun.PSR_DURATION, type = NwDataFieldType.TIME,
                mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
   private Long duration;
   @NwDataField(key = PSRTestRun.PSR_PERFORMANCE_TIME, type = NwDataFieldType.TIME,
                mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
   private Long performanceTime;
   @NwDataField(key = PSRTestRun.PSR_LOAD_TEST, type = NwDataFieldType.TRUEFALSE)
   private boolean loadTest;
   @NwDataField(key = PSRTestRun.PSR_PERFORMANCE_TEST, type = NwDataFieldType.TRUEFALSE)
   private boolean performanceTest;
}
