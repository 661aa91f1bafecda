// Stand-in for the platform's automated test runs: an automation job puts the PSR test run in RUNNING_TESTS, then TESTS_COMPLETED.
package net.sysaza.dataaccess;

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
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.standin.StandInStore;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public final class AutomationBatchService {

    private static final AutomationBatchService SERVICE = new AutomationBatchService();

    private AutomationBatchService() {
    }

    public static AutomationBatchService getService() {
        return SERVICE;
    }

    /** Submits an automation job running the suite for the test run; the stand-in needs no more of the run's record. */
    public String queueAsyncPSRAutomation(NwContext nwCtx, Document testRun, String testSuite, List<String> dependencies,
                                          boolean skipOnDependencyFailure, String testRunName, String stackInstanceName)
        throws NwException {
        final BatchJobContext jobContext = new BatchJobContext.Builder(nwCtx, BatchJobType.V2_AUTOMATION,
            new Parameters(testRunName, stackInstanceName, testSuite)).setDependencies(dependencies)
            .setSkipOnDependencyFailure(skipOnDependencyFailure).build();
        return BatchRuntime.getServices().getOperator().submit(jobContext, false);
    }

    public static final class JobFactory implements BatchJobFactory {

        @Override
        public Set<BatchJobType> getTypes() {
            return EnumSet.of(BatchJobType.V2_AUTOMATION);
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

        @NwDataField(key = "TestRunName")
        private String testRunName;

        @NwDataField(key = "StackInstanceName")
        private String stackInstanceName;

        @NwDataField(key = "TestSuite")
        private String testSuite;

        public Parameters() {
        }

        Parameters(String testRunName, String stackInstanceName, String testSuite) {
            this.testRunName = testRunName;
            this.stackInstanceName = stackInstanceName;
            this.testSuite = testSuite;
        }

        @Override
        public String getSummary(NwContext nwCtx) {
            return testSuite + " for PSR test run " + testRunName + " on " + stackInstanceName;
        }
    }

    static final class Job extends SerialBatchJob {

        Job(BatchJobContext jobContext) {
            super(jobContext);
        }

        @Override
        public void execute(NwContext nwUserContext) {
            final Parameters parameters = (Parameters) getJobContext().getParameters();
            setTestRunStatus(parameters, "RUNNING_TESTS");
            getJobContext().setProgress("Ran " + parameters.getSummary(nwUserContext));
            setTestRunStatus(parameters, "TESTS_COMPLETED");
        }

        private static void setTestRunStatus(Parameters parameters, String status) {
            final Document filter = new Document("PSRTRName", parameters.testRunName)
                .append(StandInStore.NW_NATE_ID, NateRecordType.LIVE_NATE_ID);
            if (StandInStore.get().update("PSRTestRun", filter, new Document("PSRTRStatus", status), true) == 0) {
                throw new IllegalStateException("No PSR test run " + parameters.testRunName);
            }
        }

        @Override
        public String getNotificationMessage(NwContext nwContext) {
            return getJobContext().getParameters().getSummary(nwContext) + ": " + getJobContext().getStatus().getLabel();
        }
    }
}
