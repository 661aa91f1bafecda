/*
 * Turns the incoming record into a stack instance. When the subclass's preSubmitCheck accepts it,
 * submits a batch job of the subclass's type that carries the instance and test run names, and
 * stores the returned job id on the instance. The serialized instance is then merged back into the
 * input document, which is returned as the output record.
 */
package net.sysaza.psr;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobParameters;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Base class for PSRStackInstance LBs. Submits a batch job for the stack instance when the pre-submit
 * check passes.
 */
public abstract class PSRStackInstanceLogicBlockBase extends LogicBlockBase {

  public @NonNull LogicBlockOutput execute(final LogicBlockInput logicBlockInput) throws NwException {
    final Document inDoc = logicBlockInput.getInputRecordData();
    // Deserializing runs the instance's name check, so an invalid name throws before any job is
    // submitted.
    final PSRStackInstance stackInstance = NwDataUtils.documentToObject(PSRStackInstance.class, inDoc);
    if (preSubmitCheck(stackInstance)) {
      final BatchJobParameters jobParameters = new PSRStackInstanceParameters(stackInstance.getInstanceName(),
        stackInstance.getTestRunName());
      final BatchJobContext jobContext = new BatchJobContext.Builder(getNwContext(),
        getJobType(),
        jobParameters
      ).build();
      final String jobId = BatchRuntime.getServices().getOperator().submit(jobContext, false);
      stackInstance.setJobId(jobId);
    }
    // putAll overwrites input keys with the instance's serialized values and keeps any input keys
    // the instance does not produce; when the check fails, the record passes through with no new
    // job id.
    inDoc.putAll(NwDataUtils.objectToDocument(stackInstance));
    return new LogicBlockOutputDefault.Builder().setOutputRecordData(inDoc).build();
  }

  abstract boolean preSubmitCheck(final PSRStackInstance stackInstance) throws NwException;

  abstract BatchJobType getJobType();
}
