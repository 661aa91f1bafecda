// Stand-in for the platform's error of a job whose execute threw.
package net.sysaza.batch;

import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwExceptionUtils;

@NwDataEnabled
public final class FrameworkBatchJobError implements BatchJobError {

    @NwDataField(key = "FrameworkExceptionClass", type = NwDataFieldType.TEXT)
    private String className;

    @NwDataField(key = "FrameworkExceptionMessage", type = NwDataFieldType.TEXT)
    private String message;

    @NwDataField(key = "FrameworkExceptionStackTrace", type = NwDataFieldType.TEXTAREA)
    private List<String> stackTrace;

    public FrameworkBatchJobError() {
    }

    FrameworkBatchJobError(Throwable throwable) {
        this.className = throwable.getClass().getName();
        this.message = String.valueOf(throwable.getMessage());
        this.stackTrace = NwExceptionUtils.prettyStackTrace(throwable);
    }

    @Override
    public String getMessage() {
        return message;
    }
}
