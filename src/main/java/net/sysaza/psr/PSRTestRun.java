/*
 * Holds one test-run record whose annotated fields map to keys of a stored document. loadByName
 * fetches the live record by run name, converts it to an object and remembers whether it was
 * fetched for update; save converts it back and writes it with a base version. Errors live in
 * memory as typed BatchJobError objects and in the stored field as plain documents, and methods
 * marked as pre-serialization and post-deserialization hooks convert between the two forms.
 * Several list getters return an empty list when the field is unset and a read-only view
 * otherwise.
 */
package net.sysaza.psr;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sysaza.batch.BatchJobError;
import net.sysaza.batch.FrameworkBatchJobError;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.datagenerator.model.DataGenerator;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A PSR test run record, loaded from and saved to the PSRTestRun table.
 */
@NwDataEnabled
public final class PSRTestRun extends NwGenericObject implements Serializable
{
   static final String TD_KEY_PREFIX = "PSRTD";
   static final String TR_KEY_PREFIX = "PSRTR";

   /**
    * Same key as the testDefinitionName field; TR_NAME_KEY likewise equals the testRunName field's
    * key and is the filter loadByName uses.
    */
   public static final String TD_NAME_KEY = "PSRTDName";
   public static final String TR_NAME_KEY = "PSRTRName";
   public static final String PSR_TEST_SUITES = TD_KEY_PREFIX + "TestSuites";
   public static final String PSR_TEST_SUITE = TD_KEY_PREFIX + "TestSuite";
   public static final String PSR_NUM_OF_USERS = TD_KEY_PREFIX + "NumberOfUsers";
   public static final String PSR_PERFORMANCE_TEST = TD_KEY_PREFIX + "PerformanceTest";
   public static final String PSR_PERFORMANCE_TIME = TD_KEY_PREFIX + "PerformanceTime";
   public static final String PSR_LOAD_TEST = TD_KEY_PREFIX + "LoadTest";
   public static final String PSR_DURATION = TD_KEY_PREFIX + "Duration";
   static final String TABLE_NAME = "PSRTestRun";

   @NwDataField(key = TR_KEY_PREFIX + "Name", type = NwDataFieldType.TEXT)
   private String testRunName;
   @NwDataField(key = TR_KEY_PREFIX + "Status", type = NwDataFieldType.TEXT)
   private PSRTestRunStatus status;
   @NwDataField(key = TD_KEY_PREFIX + "Name", type = NwDataFieldType.TEXT)
   private String testDefinitionName;
   @NwDataField(key = TD_KEY_PREFIX + "RampUpTime", type = NwDataFieldType.TIME,
                mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
   private Long rampUp;
   @NwDataField(key = TD_KEY_PREFIX + "TestSuites", type = NwDataFieldType.SUBTABLE)
   private List<PSRTestSuite> testSuites;
   @NwDataField(key = TD_KEY_PREFIX + "RunDataGenerator", type = NwDataFieldType.TRUEFALSE)
   private boolean runDataGenerator;
   @NwDataField(key = TD_KEY_PREFIX + "DataGeneratorTimeout", type = NwDataFieldType.TIME,
                mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
   private Long dataGenTimeout;
   @NwDataField(key = TD_KEY_PREFIX + "DataGenerators", type = NwDataFieldType.SUBTABLE)
   private List<DataGenerator> dataGenerators;
   @NwDataField(key = TD_KEY_PREFIX + "CreateNewStack", type = NwDataFieldType.TRUEFALSE)
   private boolean createNewStack;
   @NwDataField(key = TD_KEY_PREFIX + "StackDefinitionName", type = NwDataFieldType.TEXT)
   private String stackDefinitonName;
   @NwDataField(key = TD_KEY_PREFIX + "StackInstanceName", type = NwDataFieldType.TEXT)
   private String stackInstanceName;
   @NwDataField(key = TD_KEY_PREFIX + "DeleteStack", type = NwDataFieldType.TRUEFALSE)
   private boolean deleteStack;
   @NwDataField(key = TD_KEY_PREFIX + "DeleteStackOnSuccessOnly", type = NwDataFieldType.TRUEFALSE)
   private boolean deleteStackOnSuccessOnly;
   @NwDataField(key = TR_KEY_PREFIX + "JobId", type = NwDataFieldType.ID)
   private String jobId;
   /**
    * Persisted form of the errors; jobErrors below carries no mapping annotation, so it reaches
    * storage only through this field and the two hooks.
    */
   @NwDataField(key = TR_KEY_PREFIX + "Error", type = NwDataFieldType.OBJECT)
   private List<Document> errors;
   private List<BatchJobError> jobErrors;
   @NwDataField(key = TR_KEY_PREFIX + "TestActionResults", type = NwDataFieldType.SUBTABLE)
   private List<PSRTestRunResults> testRunResults;
   @NwDataField(key = TR_KEY_PREFIX + "AppDMetrics", type = NwDataFieldType.SUBTABLE)
   private List<PSRTestRunAppDynamicsMetric> testRunAppDynamicsMetrics;
   /**
    * Not mapped, so it is never stored; only loadByName sets it, and save reads it to decide
    * whether to refetch the base version.
    */
   private boolean forUpdate;
   
   public static @NonNull PSRTestRun
   loadByName(@NonNull NwContext nwCtx, @NonNull String name) throws NwException
   {
      // Fetches without the update flag, which makes a later save refetch the live base version.
      return loadByName(nwCtx, name, false);
   }
   
   public static @NonNull PSRTestRun
   loadByName(@NonNull NwContext nwCtx, @NonNull String name, boolean forUpdate) throws NwException
   {
      // Filters on the live record id plus the run name and asks for at most one row without
      // counting; if several records share a name, only the first row returned is used.
      FetchSpecification fetchSpec = new FetchSpecification.Builder()
         .setTable(TABLE_NAME)
         .setFilterCriteria(new Document("nwNateId", NateRecordType.LIVE_NATE_ID)
                            .append(TR_NAME_KEY, name))
         .setPaging(FetchSpecification.LIMIT_ONE_OFFSET_ZERO)
         .setSkipRecordCount(true)
         .setForceSkipRecordCount(true)
         .build();
      FetchOperation fetchOp = NateService.getService().createFetchOperation(nwCtx, fetchSpec);
      fetchOp.setForUpdate(forUpdate);
      try (ResultSet resultSet = fetchOp.execute())
      {
         // An empty result is reported as TEST_RUN_MISSING with the name, so callers never receive
         // null.
         if (!resultSet.hasNext())
         {
            throw new PSRRuntimeException(PSRRuntimeException.ErrorCode.TEST_RUN_MISSING, name);
         }
         NateRecord nateRecord = resultSet.next();
         Document doc = nateRecord.getDataDocument();
         // Copies the record's base version into the document before conversion, under the same
         // key save appends when it refetches.
         doc.put("nwBaseVersion", nateRecord.getBaseVersion());
         PSRTestRun testRun = NwDataUtils.documentToObject(PSRTestRun.class, doc);
         // Set after conversion because the field is unmapped and conversion cannot fill it.
         testRun.forUpdate = forUpdate;
         return testRun;
      }
   }
   
   @NwDataPreSerialization
   private void
   preSerialize() throws NwSysDataUtilsException
   {
      // A null jobErrors clears the stored field, while an empty list stores an empty list; each
      // error is converted separately.
      if (jobErrors != null)
      {
         errors = new ArrayList<>();
         for (BatchJobError jobError : jobErrors)
         {
            errors.add(NwDataUtils.objectToDocument(jobError));
         }
      }
      else
      {
         errors = null;
      }
   }
   
   @NwDataPostDeserialization
   private void
   postDeserialize() throws NwSysDataUtilsException
   {
      // A document carrying none of the three message keys is skipped, and one carrying several is
      // typed by the first check that matches, in the order shown.
      if (errors != null)
      {
         jobErrors = new ArrayList<>();
         // The error type is recognized by which exception message key the document carries
         for (Document error : errors)
         {
            if (error.getString("PSRSIExceptionMessage") != null)
            {
               jobErrors.add(NwDataUtils.documentToObject(PSRStackInstanceError.class, error));
            }
            else if (error.getString("PSRDataGenExceptionMessage") != null)
            {
               jobErrors.add(NwDataUtils.documentToObject(PSRDataGenJobError.class, error));
            }
            else if (error.getString("FrameworkExceptionMessage") != null)
            {
               jobErrors.add(NwDataUtils.documentToObject(FrameworkBatchJobError.class, error));
            }
         }
      }
   }
   
   public String
   getTestRunName()
   {
      return testRunName;
   }
   
   public String
   getTestDefinitionName()
   {
      return testDefinitionName;
   }
   
   public PSRTestRunStatus
   getStatus()
   {
      return status;
   }
   
   public void
   setStatus(PSRTestRunStatus status)
   {
      this.status = status;
   }
   
   public Long 
   getRampUp()
   {
      return rampUp;
   }

   public void addPsrTestResults(PSRTestRunResults psrTestRunResult)
   {
      if (this.testRunResults == null)
      {
         this.testRunResults = new ArrayList<>();
      }
      this.testRunResults.add(psrTestRunResult);
   }

   /**
    * Returns the internal list itself, which is null until a result is added or one was loaded.
    */
   public List<PSRTestRunResults> getPsrTestResults()
   {
      return testRunResults;
   }

   public List<PSRTestSuite>
   getTestSuites()
   {
      // Returns an immutable empty list when unset, otherwise a read-only view, so callers cannot
      // change the suites through it.
      return testSuites == null ? List.of() : Collections.unmodifiableList(testSuites);
   }

   public boolean
   isRunDataGenerator()
   {
      return runDataGenerator;
   }

   public Duration
   getDataGeneratorTimeout()
   {
      // Defaults to 15 minutes when unset; otherwise the stored value is taken as milliseconds, so
      // 60000 gives one minute.
      return dataGenTimeout == null ? Duration.ofMinutes(15L) :
            Duration.ofMillis(dataGenTimeout.longValue());
   }
 
   public List<DataGenerator>
   getDataGenerators()
   {
      return dataGenerators;
   }

   public boolean
   isCreateNewStack()
   {
      return createNewStack;
   }

   public String
   getStackDefinitonName()
   {
      return stackDefinitonName;
   }
   
   public String
   getStackInstanceName()
   {
      return stackInstanceName;
   }
   
   /**
    * Package-private, so only classes in this package can repoint the run at a stack instance.
    */
   void
   setStackInstanceName(String stackInstanceName)
   {
      this.stackInstanceName = stackInstanceName;
   }

   public boolean
   isDeleteStack()
   {
      return deleteStack;
   }

   public boolean
   isDeleteStackOnSuccessOnly()
   {
      return deleteStackOnSuccessOnly;
   }

   public String
   getJobId()
   {
      return jobId;
   }
   
   public void
   setJobId(String jobId)
   {
      this.jobId = jobId;
   }
   
   public List<BatchJobError>
   getErrors()
   {
      return jobErrors == null ? List.of() : Collections.unmodifiableList(jobErrors);
   }

   public void setMetrics(List<PSRTestRunAppDynamicsMetric> metrics)
   {
      // Replaces the whole list; passing null makes getAppDMetrics return an empty list.
      this.testRunAppDynamicsMetrics = metrics;
   }

   public void addMetric(PSRTestRunAppDynamicsMetric metric)
   {
      if (this.testRunAppDynamicsMetrics == null)
      {
         this.testRunAppDynamicsMetrics = new ArrayList<>();
      }
      this.testRunAppDynamicsMetrics.add(metric);
   }

   public List<PSRTestRunAppDynamicsMetric> getAppDMetrics()
   {
      return testRunAppDynamicsMetrics == null ?
            List.of() : Collections.unmodifiableList(testRunAppDynamicsMetrics);
   }

   public void
   addError(BatchJobError error)
   {
      // Created on first use; a new error reaches the stored field only when the object is next
      // serialized.
      if (jobErrors == null)
      {
         jobErrors = new ArrayList<>();
      }
      jobErrors.add(error);
   }
   
   public void
   save(NwContext nwCtx) throws NwException
   {
      Document doc = NwDataUtils.objectToDocument(this);
      String baseVersion = getBaseVersionRaw();
      // Without a lock from loading, take the base version from the live record
      if (!forUpdate)
      {
         // Loads a fresh copy without the update flag and uses its base version instead of the one
         // read earlier; if no live record has this run name, this throws TEST_RUN_MISSING and
         // nothing is written.
         PSRTestRun liveVersion = loadByName(nwCtx, this.testRunName);
         baseVersion = liveVersion.getBaseVersionRaw();
         doc.append("nwBaseVersion", baseVersion);
      }
      NateRecord nateRecord = new NateRecord.Builder()
         .table(TABLE_NAME)
         .nwId(this.getNwId())
         .dataDocument(doc)
         .baseVersion(baseVersion)
         .build();
      NateService.getService().createUpdateOperation(nwCtx, nateRecord).execute();
      // Commits through the context right after the update.
      nwCtx.commit();
   }
}
