/*
 * A logic block that turns one test run record into a chain of batch jobs. It either creates and
 * inserts a new stack instance or requires an existing one to be READY. It then submits optional
 * data generation, the automation suite, optional metric extraction, performance metrics and an
 * optional stack delete. Each job is given dependentJobs as its dependencies, and the list grows
 * with every submitted job ID, so each job follows the jobs listed before it. The test run, now
 * including the stack instance name, is merged back into the input record and returned.
 */
package net.sysaza.psr;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobParameters;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.dataaccess.AutomationBatchService;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.nate.InsertOperation;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.psr.appdynamicsmetrics.batch.PSRAppDMetricsExtractionBatchJobParameters;
import net.sysaza.psr.performancemetrics.batch.PSRPerformanceMetricsBatchJobParameters;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public final class PSRCreateTestRun extends LogicBlockBase {
  @Override
  public @NonNull LogicBlockOutput execute(final LogicBlockInput logicBlockInput) throws NwException {
    final NwContext nwCtx = getNwContext();
    final Document inDoc = logicBlockInput.getInputRecordData();
    final PSRTestRun testRun = NwDataUtils.documentToObject(PSRTestRun.class, inDoc);
    final List<String> dependentJobs = new ArrayList<>();
    PSRStackInstance stackInstance;
    if (testRun.isCreateNewStack()) {
      final PSRStackDefinition stackDefinition = PSRStackDefinition.loadByName(nwCtx, testRun.getStackDefinitonName());
      // The new instance is inserted, then rebuilt from the document the insert returns. Its job
      // ID then becomes the first dependency, so every later job waits on stack creation.
      stackInstance = PSRStackInstance.createFromDefinition(nwCtx, stackDefinition, testRun.getTestRunName());
      Document siDoc = NwDataUtils.objectToDocument(stackInstance);
      NateRecord siNateRecord = new NateRecord.Builder().table("PSRStackInstance").dataDocument(siDoc).build();
      InsertOperation siInsert = NateService.getService().createInsertOperation(nwCtx, siNateRecord);
      siNateRecord = siInsert.execute();
      siDoc = siNateRecord.getDataDocument();
      stackInstance = NwDataUtils.documentToObject(PSRStackInstance.class, siDoc);
      testRun.setStackInstanceName(stackInstance.getInstanceName());
      dependentJobs.add(stackInstance.getJobId());
    }
    else {
      final String name = testRun.getStackInstanceName();
      stackInstance = PSRStackInstance.loadByName(nwCtx, name);
      final PSRStackInstanceStatus status = stackInstance.getStatus();
      // Reusing a stack is allowed only when it is READY; any other status throws with the name
      // and status.
      if (status != PSRStackInstanceStatus.READY) {
        throw new PSRRuntimeException(PSRRuntimeException.ErrorCode.ILLEGAL_STATUS_FOR_TEST_RUN, name, status);
      }
    }

    if (testRun.isRunDataGenerator()) {
      final BatchJobParameters jobParameters = new PSRDataGenJobParameters(testRun.getTestRunName());
      final BatchJobContext jobContext = new BatchJobContext.Builder(nwCtx, BatchJobType.V2_PSR_DATA_GEN, jobParameters)
          .setDependencies(dependentJobs).setSkipOnDependencyFailure(true).build();
      // Submitted with the stack creation job, if any, as its dependency; the returned job ID is
      // added so the jobs after it also wait on data generation.
      dependentJobs.add(BatchRuntime.getServices().getOperator().submit(jobContext, false));
    }

    // The automation suite's job ID is kept separately because both metric jobs take it as a
    // parameter, not only as a dependency.
    final String automationBatchJobId = AutomationBatchService.getService()
        .queueAsyncPSRAutomation(nwCtx, NwDataUtils.objectToDocument(testRun), "SUITE_TEST_ALL_PSR", dependentJobs,
            true, testRun.getTestRunName(), testRun.getStackInstanceName());
    dependentJobs.add(automationBatchJobId);

    // Metric extraction is queued only when the stack instance has AppD enabled.
    if (stackInstance.isAppDynamicsEnabled()) {
      final PSRAppDMetricsExtractionBatchJobParameters appDJobParams = new PSRAppDMetricsExtractionBatchJobParameters(
          testRun.getTestRunName(), stackInstance.getInstanceName(), automationBatchJobId);
      final BatchJobContext appDJobContext = new BatchJobContext.Builder(nwCtx,
          BatchJobType.V2_PSR_APPD_METRIC_EXTRACT, appDJobParams).setDependencies(dependentJobs)
          .setSkipOnDependencyFailure(true).build();
      final String appDMetricExtractionJobId = BatchRuntime.getServices().getOperator().submit(appDJobContext, false);
      dependentJobs.add(appDMetricExtractionJobId);
    }

    final BatchJobParameters performanceMetricParams = new PSRPerformanceMetricsBatchJobParameters(
        testRun.getTestRunName(), stackInstance.getInstanceName(), automationBatchJobId);
    final BatchJobContext performanceMetricContext = new BatchJobContext.Builder(nwCtx,
        BatchJobType.V2_PSR_PERFORMANCE_METRICS, performanceMetricParams).setDependencies(dependentJobs)
        .setSkipOnDependencyFailure(true).build();
    dependentJobs.add(BatchRuntime.getServices().getOperator().submit(performanceMetricContext, false));

    if (testRun.isDeleteStack()) {
      final BatchJobParameters jobParameters = new PSRStackInstanceParameters(
          stackInstance.getInstanceName(), stackInstance.getTestRunName());
      final BatchJobContext jobContext = new BatchJobContext.Builder(nwCtx,
          BatchJobType.V2_PSR_DELETE_STACK_INSTANCE, jobParameters).setDependencies(dependentJobs)
          .setSkipOnDependencyFailure(testRun.isDeleteStackOnSuccessOnly()).build();
      BatchRuntime.getServices().getOperator().submit(jobContext, false);
    }

    // Merges the test run back into the input so the output carries fields set here, such as the
    // stack instance name for a new stack.
    inDoc.putAll(NwDataUtils.objectToDocument(testRun));
    return new LogicBlockOutputDefault.Builder().setOutputRecordData(inDoc).build();
  }
}
