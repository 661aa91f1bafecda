/*
 * Carries the instance name and optional test run name into a stack instance job, under the same
 * stored keys as the matching PSRStackInstance fields.
 */
package net.sysaza.psr;

import java.util.Objects;

import net.sysaza.batch.SerialBatchJobParameters;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled
public final class PSRStackInstanceParameters implements SerialBatchJobParameters {

  @NwDataField(key = PSRStackInstance.SI_KEY_PREFIX + "Name", required = true)
  private String instanceName;

  @NwDataField(key = PSRStackInstance.SI_KEY_PREFIX + "TestRunName")
  private String testRunName;

  public PSRStackInstanceParameters() {
  }

  PSRStackInstanceParameters(@NonNull final String instanceName) {
    this(instanceName, null);
  }

  PSRStackInstanceParameters(@NonNull final String instanceName, @Nullable final String testRunName) {
    // Rejects a null name at construction; the test run name may stay null.
    this.instanceName = Objects.requireNonNull(instanceName, "instanceName cannot be null");
    this.testRunName = testRunName;
  }

  public String getInstanceName() {
    return instanceName;
  }

  public @NonNull String getSummary(final NwContext nwCtx) {
    // Joins the test run name and the instance name with a hyphen, so R1 and T100 give R1-T100; a
    // blank test run name gives just T100.
    StringBuilder sb = new StringBuilder();
    if (StringUtils.isNotBlank(testRunName)) {
      sb.append(testRunName).append("-");
    }
    if (StringUtils.isNotBlank(instanceName)) {
      sb.append(instanceName);
    }
    return sb.toString();
  }
}
