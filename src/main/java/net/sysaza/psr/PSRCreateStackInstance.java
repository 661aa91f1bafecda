/*
 * A create-stack step in which every stack instance passes the pre-submit check and the job type
 * is V2_PSR_CREATE_STACK_INSTANCE.
 */
package net.sysaza.psr;

import net.sysaza.batch.BatchJobType;

public final class PSRCreateStackInstance extends PSRStackInstanceLogicBlockBase {

    @Override
    boolean preSubmitCheck(final PSRStackInstance stackInstance) {
        return true;
    }

    @Override
    BatchJobType getJobType() {
        return BatchJobType.V2_PSR_CREATE_STACK_INSTANCE;
    }
}
