/*
 * Lists the states a stack instance can be in, each with a display label and a flag saying whether
 * deletion is allowed from that state. A label-to-constant map is built once at class load, so a
 * stored label can be turned back into its constant, and an unknown label raises an error.
 */
package net.sysaza.psr;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import net.sysaza.utilities.data.NwDataEnumValueOf;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Represents possible status values for a PSR Stack Instance
 */
public enum
PSRStackInstanceStatus
{
   /**
    * The second argument is deleteOk; for example READY allows deletion while RUNNING_TESTS does
    * not.
    */
   NEW("New", true),
   CREATING_RDS("Creating RDS Instance", false),
   UPDATING_DATABASE("Updating Database", false),
   CREATING_EC2("Creating EC2 Instances", false),
   CONFIGURING_APPD("Configuring AppDynamics", false),
   CREATE_FAILED("Create Failed", true),
   READY("Ready", true),
   GENERATING_DATA("Generating Data", false),
   RUNNING_TESTS("Running Tests", false),
   DELETING_EC2("Deleting EC2 Instances", false),
   DELETING_RDS("Deleting RDS Instance", false),
   DELETE_FAILED("Delete Failed", true),
   DELETED("Deleted", false),
   STOP_FAILED("Stop Failed", true);

   private static final @NonNull Map<String, PSRStackInstanceStatus> LABEL_MAP;
   static {
      // Keys come from toString, which returns the label, and toUnmodifiableMap throws on
      // duplicate keys, so two constants sharing a label would fail class initialization.
      LABEL_MAP = Arrays.stream(values()).collect(
            Collectors.toUnmodifiableMap(PSRStackInstanceStatus::toString, s -> s));
   }

   private final String label;

   private final boolean deleteOk;

   PSRStackInstanceStatus(@NonNull String label, boolean deleteOk)
   {
      this.label = label;
      this.deleteOk = deleteOk;
   }

   @NwDataEnumValueOf
   public static @NonNull PSRStackInstanceStatus
   valueOfLabel(@NonNull String label)
   {
      // The lookup is an exact, case-sensitive string match against the labels, not the constant
      // names; for example "Ready" matches READY but "READY" does not and leads to ILLEGAL_STATUS.
      PSRStackInstanceStatus status = LABEL_MAP.get(label);
      if (status == null)
      {
         throw new PSRRuntimeException(PSRRuntimeException.ErrorCode.ILLEGAL_STATUS, label);
      }
      return status;
   }

   @Override
   public String
   toString()
   {
      return label;
   }

   public boolean
   isDeleteOk()
   {
      return deleteOk;
   }

}
