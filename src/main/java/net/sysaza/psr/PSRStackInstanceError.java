/*
 * Captures a failure as stored text fields (exception class name, message and formatted stack
 * trace) so it can be attached to a stack instance, a test run and a batch job context.
 */
package net.sysaza.psr;

import java.io.Serializable;
import java.util.List;

import net.sysaza.batch.BatchJobError;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwExceptionUtils;
import net.sysaza.utilities.exceptions.NwRuntimeException;

@NwDataEnabled
public final class PSRStackInstanceError implements BatchJobError, Serializable {
  static final String PSR_STACK_INSTANCE_EXCEPTION_MESSAGE_KEY =
      PSRStackInstance.SI_KEY_PREFIX + "ExceptionMessage";

  @NwDataField(key = PSRStackInstance.SI_KEY_PREFIX + "ExceptionClass", type = NwDataFieldType.TEXT)
  private String className;

  @NwDataField(key = PSR_STACK_INSTANCE_EXCEPTION_MESSAGE_KEY, type = NwDataFieldType.TEXT)
  private String message;

  @NwDataField(key = PSRStackInstance.SI_KEY_PREFIX + "ExceptionStackTrace",
      type = NwDataFieldType.TEXTAREA)
  private List<String> stackTrace;

  /**
   * Has no NwDataField annotation, so it is not among the stored fields; only the exception
   * constructor sets it.
   */
  private NwRuntimeException ex;

  public PSRStackInstanceError() {
  }

  PSRStackInstanceError(final NwRuntimeException ex) {
    this.ex = ex;
    // Both null cases get placeholder text, so message is never null after this constructor.
    if (ex == null) {
      this.message = "Null throwable";
    } else {
      this.className = ex.getClass().getName();
      this.message = ex.getMessage();
      if (this.message == null) {
        this.message = "Throwable had a null message";
      }
      this.stackTrace = NwExceptionUtils.prettyStackTrace(ex);
    }
  }

  public String getMessage() {
    return message;
  }

  NwRuntimeException getThrowable() {
    return ex;
  }
}
