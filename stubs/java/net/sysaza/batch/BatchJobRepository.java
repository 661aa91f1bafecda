// Stand-in for the platform's job repository: the BatchJobs table of the stand-in store.
package net.sysaza.batch;

import java.util.List;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.standin.StandInStore;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;

public final class BatchJobRepository {

    /** The store table of the jobs. */
    public static final String TABLE = "BatchJobs";

    private final BatchRuntime runtime;

    BatchJobRepository(BatchRuntime runtime) {
        this.runtime = runtime;
    }

    /** The stored job, its parameters read back through its factory; null for an unknown id. */
    public BatchJobContext query(NwContext nwCtx, String jobId) throws NwSysDataUtilsException {
        final Document record = find(jobId);
        return record == null ? null : context(record);
    }

    Document find(String jobId) {
        return StandInStore.get().findStored(TABLE, new Document(StandInStore.NW_ID, jobId));
    }

    BatchJobContext context(Document record) throws NwSysDataUtilsException {
        final BatchJobFactory factory = runtime.getFactory(BatchJobType.valueOf(record.getString(BatchJobContext.TYPE)));
        return new BatchJobContext(record, NwDataUtils.documentToObject(factory.getParametersClass(),
            record.get(BatchJobContext.PARAMETERS, Document.class)));
    }

    BatchJob jobInstance(BatchJobContext jobContext) {
        return runtime.getFactory(jobContext.getType()).getJobInstance(jobContext);
    }

    /** The live job records in submission order. */
    List<Document> jobs() {
        return StandInStore.get().table(TABLE);
    }
}
