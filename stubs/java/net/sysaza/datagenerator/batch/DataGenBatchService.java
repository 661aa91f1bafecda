// Stand-in for the platform's data generation: a generator job inserts the Count records of the store's DataGenerators entry into its Table.
package net.sysaza.datagenerator.batch;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.sysaza.batch.BatchJob;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobFactory;
import net.sysaza.batch.BatchJobParameters;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.batch.SerialBatchJob;
import net.sysaza.batch.SerialBatchJobParameters;
import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.standin.StandInStore;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public final class DataGenBatchService {

    private static final String GENERATORS_TABLE = "DataGenerators";
    private static final DataGenBatchService SERVICE = new DataGenBatchService();

    private DataGenBatchService() {
    }

    public static DataGenBatchService getService() {
        return SERVICE;
    }

    /** Submits a job of the named generator; the store does not separate cloud databases. */
    public String queueDataGenBatchJob(NwContext nwCtx, CloudDatabases cloudDb, String generatorName,
                                       List<String> dependencies, JCJobSubmissionParams submissionParams)
        throws NwException {
        final BatchJobContext jobContext = new BatchJobContext.Builder(nwCtx, BatchJobType.V2_DATA_GEN,
            new Parameters(generatorName)).setDependencies(dependencies)
            .setSkipOnDependencyFailure(submissionParams.shouldSkipOnDependencyFailure()).build();
        return BatchRuntime.getServices().getOperator().submit(jobContext, false);
    }

    public static final class JobFactory implements BatchJobFactory {

        @Override
        public Set<BatchJobType> getTypes() {
            return EnumSet.of(BatchJobType.V2_DATA_GEN);
        }

        @Override
        public Class<? extends BatchJobParameters> getParametersClass() {
            return Parameters.class;
        }

        @Override
        public BatchJob getJobInstance(BatchJobContext jobContext) {
            return new Job(jobContext);
        }
    }

    @NwDataEnabled
    public static final class Parameters implements SerialBatchJobParameters {

        @NwDataField(key = "DataGenName")
        private String generatorName;

        public Parameters() {
        }

        Parameters(String generatorName) {
            this.generatorName = generatorName;
        }

        @Override
        public String getSummary(NwContext nwCtx) {
            return "Data generator " + generatorName;
        }
    }

    static final class Job extends SerialBatchJob {

        Job(BatchJobContext jobContext) {
            super(jobContext);
        }

        /** Throws when no generator has the name, which fails the job. */
        @Override
        public void execute(NwContext nwUserContext) {
            final String name = ((Parameters) getJobContext().getParameters()).generatorName;
            final Document generator = StandInStore.get().findStored(GENERATORS_TABLE, new Document("Name", name));
            if (generator == null) {
                throw new IllegalArgumentException("No data generator named " + name);
            }
            final int count = generator.get("Count", Number.class).intValue();
            for (int i = 1; i <= count; i++) {
                StandInStore.get().insert(generator.getString("Table"),
                    new Document("GeneratedBy", name).append("Number", i));
                getJobContext().setProgress(i + " of " + count + " records");
            }
        }

        @Override
        public String getNotificationMessage(NwContext nwContext) {
            return getJobContext().getParameters().getSummary(nwContext) + ": " + getJobContext().getStatus().getLabel();
        }
    }
}
