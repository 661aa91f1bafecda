// Stand-in for the platform's job factory contract: the runtime builds jobs of the factory's types through it.
package net.sysaza.batch;

import java.util.Set;

public interface BatchJobFactory {

    Set<BatchJobType> getTypes();

    /** The class the stored parameters are read back through. */
    Class<? extends BatchJobParameters> getParametersClass();

    default Class<? extends BatchJobResults> getResultsClass() {
        return null;
    }

    default Class<? extends BatchJobError> getErrorClass() {
        return null;
    }

    BatchJob getJobInstance(BatchJobContext jobContext);
}
