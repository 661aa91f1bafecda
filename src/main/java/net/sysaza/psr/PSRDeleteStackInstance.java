/*
 * Checks a stack instance before a delete job is submitted. An instance still in NEW is deleted
 * directly and false is returned. A status that does not allow deletion raises
 * PSRRuntimeException. Any other status returns true for the job type given by getJobType.
 */
package net.sysaza.psr;

import net.sysaza.batch.BatchJobType;
import net.sysaza.utilities.exceptions.NwException;

/**
 * Business logic for the delete PSR stack instance action.
 */
public final class PSRDeleteStackInstance extends PSRStackInstanceLogicBlockBase {

    @Override
    boolean preSubmitCheck(PSRStackInstance stackInstance) throws NwException {
        PSRStackInstanceStatus siStatus = stackInstance.getStatus();

        if (siStatus == PSRStackInstanceStatus.NEW) {
            stackInstance.delete(getNwContext());

            return false;
        }

        if (!siStatus.isDeleteOk()) {
            throw new PSRRuntimeException(PSRRuntimeException.ErrorCode.ILLEGAL_STATUS_FOR_DELETE, siStatus,
                    stackInstance.getInstanceName());
        }

        return true;
    }

    @Override
    BatchJobType getJobType() {
        return BatchJobType.V2_PSR_DELETE_STACK_INSTANCE;
    }
}
