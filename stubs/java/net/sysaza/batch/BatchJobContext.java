// Stand-in for the platform's job context: a view over the job's record in the stand-in store's BatchJobs table.
package net.sysaza.batch;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.standin.StandInStore;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;

public final class BatchJobContext {

    static final String TYPE = "JobType";
    static final String PARAMETERS = "Parameters";
    static final String STATUS = "Status";
    static final String DEPENDENCIES = "Dependencies";
    static final String SKIP_ON_DEPENDENCY_FAILURE = "SkipOnDependencyFailure";
    private static final String PROGRESS = "Progress";
    private static final String USER = "User";
    private static final String TENANT = "Tenant";
    private static final String ZONE = "Zone";
    private static final String ERRORS = "Errors";
    private static final String ERROR_MESSAGE = "ErrorMessage";
    private static final String RESULTS = "Results";
    private static final String STATUS_HISTORY = "StatusHistory";
    private static final String INSTANT = "Instant";
    private static final String STOP_REQUESTED = "StopRequested";

    private final Document record;
    private final BatchJobParameters parameters;
    private BatchJobResults results;

    BatchJobContext(Document record, BatchJobParameters parameters) {
        this.record = record;
        this.parameters = parameters;
    }

    Document getRecord() {
        return record;
    }

    public String getNwId() {
        return record.getString(StandInStore.NW_ID);
    }

    public BatchJobType getType() {
        return BatchJobType.valueOf(record.getString(TYPE));
    }

    public BatchJobParameters getParameters() {
        return parameters;
    }

    public BatchJobStatus getStatus() {
        return BatchJobStatus.valueOf(record.getString(STATUS));
    }

    /** A change of status is appended to the status history with its instant. */
    public void setStatus(BatchJobStatus status) {
        if (!status.toString().equals(record.getString(STATUS))) {
            record.put(STATUS, status.toString());
            list(STATUS_HISTORY, Document.class)
                .add(new Document(STATUS, status.toString()).append(INSTANT, Instant.now().toString()));
        }
    }

    public List<BatchJobStatusHistory> getJobStatusHistory() {
        final List<BatchJobStatusHistory> history = new ArrayList<>();
        for (Document entry : list(STATUS_HISTORY, Document.class)) {
            history.add(new BatchJobStatusHistory(BatchJobStatus.valueOf(entry.getString(STATUS)),
                Instant.parse(entry.getString(INSTANT))));
        }
        return history;
    }

    public String getProgress() {
        return record.getString(PROGRESS);
    }

    public void setProgress(String progress) {
        record.put(PROGRESS, progress);
    }

    /** Stores the error through its class; the first message kept is the job's error message. */
    public void addError(BatchJobError error) {
        list(ERRORS, Document.class).add(toDocument(error));
        if (error.getMessage() != null) {
            record.putIfAbsent(ERROR_MESSAGE, error.getMessage());
        }
    }

    String getErrorMessage() {
        return record.getString(ERROR_MESSAGE);
    }

    /** The results are stored now and again when the job ends, so later changes to them are kept. */
    public void setJobResults(BatchJobResults results) {
        this.results = results;
        storeResults();
    }

    void storeResults() {
        if (results != null) {
            record.put(RESULTS, toDocument(results));
        }
    }

    List<String> getDependencies() {
        return list(DEPENDENCIES, String.class);
    }

    boolean isSkipOnDependencyFailure() {
        return record.getBoolean(SKIP_ON_DEPENDENCY_FAILURE, false);
    }

    boolean isStopRequested() {
        return record.getBoolean(STOP_REQUESTED, false);
    }

    void requestStop() {
        record.put(STOP_REQUESTED, true);
    }

    /** A context of the user who submitted the job, in the tenant and zone it was submitted from. */
    NwUserContext createSubmitterContext() {
        return new NwUserContextBuilder(record.getString(USER)).setTenant(record.getString(TENANT))
            .setZone(record.getString(ZONE)).build();
    }

    /** The record's list under the key, created empty when the record has none. */
    private <T> List<T> list(String key, Class<T> type) {
        record.putIfAbsent(key, new ArrayList<T>());
        return record.getList(key, type);
    }

    private static Document toDocument(Object object) {
        try {
            return NwDataUtils.objectToDocument(object);
        } catch (NwSysDataUtilsException e) {
            throw new IllegalStateException("Cannot store " + object.getClass().getName(), e);
        }
    }

    public static final class Builder {

        private final Document record = new Document();
        private final BatchJobParameters parameters;

        public Builder(NwContext nwCtx, BatchJobType type, BatchJobParameters parameters) {
            this.parameters = parameters;
            record.append(TYPE, type.toString()).append(PARAMETERS, toDocument(parameters))
                .append(DEPENDENCIES, new ArrayList<String>()).append(SKIP_ON_DEPENDENCY_FAILURE, false)
                .append(USER, nwCtx.getUser()).append(TENANT, nwCtx.getTenant()).append(ZONE, nwCtx.getZone());
        }

        public Builder setDependencies(List<String> dependencies) {
            record.put(DEPENDENCIES, new ArrayList<>(dependencies));
            return this;
        }

        public Builder setSkipOnDependencyFailure(boolean skip) {
            record.put(SKIP_ON_DEPENDENCY_FAILURE, skip);
            return this;
        }

        public BatchJobContext build() {
            return new BatchJobContext(record, parameters);
        }
    }
}
