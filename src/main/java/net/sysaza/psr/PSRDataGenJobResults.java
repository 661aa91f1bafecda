/*
 * Result data for the data gen job, with one entry per queued child holding its job id, generator
 * name, status, progress and message. At run time, entries live in an insertion-ordered map keyed
 * by job id. Before serialization the map values are copied into the annotated list, and after
 * deserialization the map is rebuilt from that list.
 */
package net.sysaza.psr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.batch.BatchJobResults;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

/**
 * PSR data gens batch job results.
 */
@NwDataEnabled
public final class PSRDataGenJobResults implements BatchJobResults {

    @NwDataEnabled
    static final class PSRDataGenJobResult {

        @NwDataField(key = "PSRDataGenJobId", type = NwDataFieldType.ID)
        private String jobId;

        @NwDataField(key = "PSRDataGenName", type = NwDataFieldType.TEXT)
        private String name;

        @NwDataField(key = "PSRDataGenJobStatus", type = NwDataFieldType.TEXT)
        private String status;

        @NwDataField(key = "PSRDataGenJobProgress", type = NwDataFieldType.TEXT)
        private String progress;

        @NwDataField(key = "PSRDataGenMessage", type = NwDataFieldType.TEXT)
        private String message;

        public PSRDataGenJobResult() {
        }

        PSRDataGenJobResult(String jobId, String name, String status) {
            this.jobId = jobId;
            this.name = name;
            this.status = status;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setProgress(String progress) {
            this.progress = progress;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    @NwDataField(key = "PSRDataGenJobResults", type = NwDataFieldType.SUBTABLE)
    private List<PSRDataGenJobResult> jobResults;

    /**
     * The LinkedHashMap keeps entries in queue order, so the stored list and getJobIds follow the
     * order in which generators were submitted.
     */
    private Map<String, PSRDataGenJobResult> jobResultMap = new LinkedHashMap<>();

    @NwDataPreSerialization
    private void preSerialize() throws NwSysDataUtilsException {
        // A new list is built each time, so the stored list matches the map at that moment.
        jobResults = new ArrayList<>(jobResultMap.values());
    }

    @NwDataPostDeserialization
    private void postDeserialize() throws NwSysDataUtilsException {
        if (jobResults != null) {
            // Duplicate job ids keep the later entry, so two entries for id "a" collapse to the
            // second. A null list leaves the map empty as constructed.
            jobResultMap = jobResults.stream()
                    .collect(Collectors.toMap(
                            jr -> jr.jobId,
                            jr -> jr,
                            (x, y) -> y,
                            LinkedHashMap::new));
        }
    }

    /**
     * An entry with an id already present replaces the earlier one. Only this method is
     * synchronized; the readers below are not.
     */
    synchronized void addJobResult(PSRDataGenJobResult jobResult) {
        jobResultMap.put(jobResult.jobId, jobResult);
    }

    PSRDataGenJobResult getJobResult(String jobId) {
        return jobResultMap.get(jobId);
    }

    /**
     * Returns the map's live key view, not a copy, so later additions show through it.
     */
    Set<String> getJobIds() {
        return jobResultMap.keySet();
    }

    Collection<PSRDataGenJobResult> getJobResults() {
        return jobResultMap.values();
    }
}
