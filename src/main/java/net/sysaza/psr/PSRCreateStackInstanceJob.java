/*
 * Provisions a PSR stack instance as a resumable sequence of stages, each guarded by the
 * instance's stored status. The stages are: create the RDS CloudFormation stack, patch records in
 * the new database, create the EC2 stack, clear automatic transaction detection rules, and mark
 * the instance READY. Each stage ends by passing the next stage's status to updateProgress, and
 * the stage checks run in a fixed order, so a rerun resumes at the stage matching the stored
 * status. Before each stage, terminate() checks whether the job should stop; if it should, it runs
 * a delete job inline to tear down what exists so far. The RDS template is kept in a field because
 * updateDatabase reads it after runStackInstanceJob has loaded it.
 */
package net.sysaza.psr;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.authentication.SecretManager;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.testsuite.TestSuitePrep;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.psr.appdynamicsmetrics.AppDynamicsUtils;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwMessageUtils;
import net.sysaza.utilities.aws.AwsClient;
import net.sysaza.utilities.aws.AwsClientUtilities;
import net.sysaza.utilities.aws.AwsStack;
import net.sysaza.utilities.aws.AwsUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public final class PSRCreateStackInstanceJob extends PSRStackInstanceJob {
  private static final String DESCRIPTION = "Description";
  private static final String PREFIX = "Prefix";
  private static final String SUFFIX = "Suffix";
  /**
   * Table key and data area for the users table patched in updateDatabase to set DefaultZone.
   */
  static final Map.Entry<String, BdmType> USERS_TABLE_ENTRY = Map.entry("znwUsers", BdmType.CLOUDAUTH);
  static final Document UPDATE_DEFAULT_ZONE_DOC = new Document("DefaultZone", "psr.master");

  /**
   * Loaded in runStackInstanceJob before any stage that uses it, and read again by updateDatabase,
   * so updateDatabase must not run before that load.
   */
  private CloudFormationTemplate rdsTemplate;
  /**
   * Reported on failure; starts as CREATE_FAILED and becomes STOP_FAILED once terminate() has
   * begun tearing the stack down.
   */
  private PSRStackInstanceStatus failureStatus = PSRStackInstanceStatus.CREATE_FAILED;

  PSRCreateStackInstanceJob(@NonNull final BatchJobContext jobContext) {
    super(jobContext);
  }

  PSRCreateStackInstanceJob(@NonNull final BatchJobContext jobContext, final NwContext context,
                            final PSRStackInstance stackInstance, final boolean terminating) {
    super(jobContext, context, stackInstance, terminating);
  }

  @Override
  BatchJobStatus runStackInstanceJob() throws NwException {
    final PSRStackInstance stackInstance = getStackInstance();

    // An empty template name falls back to the default and is written back so later reruns use the
    // same template.
    String rdsCftName = stackInstance.getRdsCloudFormationTemplate();
    if (StringUtils.isEmpty(rdsCftName)) {
      rdsCftName = PSRStackInstance.DEFAULT_RDS_CFT;
      stackInstance.setRdsCloudFormationTemplate(rdsCftName);
    }

    final String instanceName = stackInstance.getInstanceName();
    // A stored name wins; otherwise the name is the template name plus the instance name, e.g.
    // template "rds" and instance "perf1" give "rdsperf1".
    final String rdsStackName = Objects.requireNonNullElse(stackInstance.getRdsStackName(), rdsCftName + instanceName);

    if (stackInstance.getStatus() == PSRStackInstanceStatus.NEW) {
      // Nothing exists yet, so a stop here can go straight to DELETED.
      if (terminate(PSRStackInstanceStatus.DELETED)) {
        return BatchJobStatus.STOPPED;
      }
      stackInstance.setRdsStackName(rdsStackName);
      updateProgress(PSRStackInstanceStatus.CREATING_RDS);
    }

    final NwContext nwUserContext = getNwUserContext();
    rdsTemplate = CloudFormationTemplate.load(nwUserContext, rdsCftName);

    // The template parameters are copied into a new map before overriding, and the stack name
    // doubles as the DB instance, DB, secret and subnet group names.
    if (stackInstance.getStatus() == PSRStackInstanceStatus.CREATING_RDS) {
      if (terminate(PSRStackInstanceStatus.DELETED)) {
        return BatchJobStatus.STOPPED;
      }
      final Map<String, String> rdsStackParameters = new HashMap<>(rdsTemplate.getAwsParamMap());
      rdsStackParameters.put(rdsTemplate.getAwsKey("DBInstanceClass"), stackInstance.getRdsInstanceType());
      rdsStackParameters.put(rdsTemplate.getAwsKey("DBInstanceName"), rdsStackName);
      rdsStackParameters.put(rdsTemplate.getAwsKey("DBName"), rdsStackName);
      rdsStackParameters.put(rdsTemplate.getAwsKey("DBSecretName"), rdsStackName);
      rdsStackParameters.put(rdsTemplate.getAwsKey("DBSnapshotName"), stackInstance.getRdsSnapshot());
      rdsStackParameters.put(rdsTemplate.getAwsKey("DBSubnetGroupName"), rdsStackName);
      createStack(rdsStackName, rdsTemplate.getUrl(), rdsStackParameters);
      updateProgress(PSRStackInstanceStatus.UPDATING_DATABASE);
    }

    final String dbUrl = Objects.requireNonNullElse(stackInstance.getDbUrl(), "jdbc:postgresql://" +
        rdsStackName + rdsTemplate.getNwParam("DbDomain") + ":" + rdsTemplate.getNwParam("DbPort"));
    final String dbName = rdsTemplate.getNwParam("DbName");

    String ec2CftName = stackInstance.getEc2CloudFormationTemplate();
    // Uses isBlank, unlike the RDS check, so a whitespace-only EC2 template name also falls back
    // to the default.
    if (StringUtils.isBlank(ec2CftName)) {
      ec2CftName = PSRStackInstance.DEFAULT_EC2_CFT;
      stackInstance.setEc2CloudFormationTemplate(ec2CftName);
    }

    final String ec2StackName = Objects.requireNonNullElse(stackInstance.getEc2StackName(), ec2CftName + instanceName);

    if (stackInstance.getStatus() == PSRStackInstanceStatus.UPDATING_DATABASE) {
      // The RDS stack exists from here on, so a stop must begin by deleting it.
      if (terminate(PSRStackInstanceStatus.DELETING_RDS)) {
        return BatchJobStatus.STOPPED;
      }
      stackInstance.setDbUrl(dbUrl);
      stackInstance.setDbName(dbName);
      stackInstance.setCloudSchema(
          CloudDatabases.createDbDetails(rdsTemplate.getNwParam("DatabaseKey")).getCloudSchema());
      stackInstance.setEc2StackName(ec2StackName);
      // Runs after the URL, name and schema are stored on the instance, because updateDatabase
      // reads the DB URL back from it.
      updateDatabase();
      updateProgress(PSRStackInstanceStatus.CREATING_EC2);
    }

    if (stackInstance.getStatus() == PSRStackInstanceStatus.CREATING_EC2) {
      if (terminate(PSRStackInstanceStatus.DELETING_RDS)) {
        return BatchJobStatus.STOPPED;
      }
      final CloudFormationTemplate ec2Template = CloudFormationTemplate.load(nwUserContext, ec2CftName);
      final Map<String, String> ec2StackParameters = new HashMap<>(ec2Template.getAwsParamMap());
      ec2StackParameters.put(ec2Template.getAwsKey("Email"), "stack-admin@company.example");
      ec2StackParameters.put(ec2Template.getAwsKey("RegionUnitType"), instanceName);
      ec2StackParameters.put(ec2Template.getAwsKey("Release"), stackInstance.getRelease());
      ec2StackParameters.put(ec2Template.getAwsKey("EnableAppDynamics"), Boolean.toString(stackInstance.isAppDynamicsEnabled()));
      ec2StackParameters.put(ec2Template.getAwsKey("countAPI"), Integer.toString(stackInstance.getApiInstanceCount()));
      ec2StackParameters.put(ec2Template.getAwsKey("countAUTH"), Integer.toString(stackInstance.getAuthInstanceCount()));
      ec2StackParameters.put(ec2Template.getAwsKey("countGEN"), Integer.toString(stackInstance.getGenInstanceCount()));
      ec2StackParameters.put(ec2Template.getAwsKey("countTEST"), Integer.toString(stackInstance.getTestInstanceCount()));
      ec2StackParameters.put(ec2Template.getAwsKey("instanceTypeAPI"), stackInstance.getApiInstanceType());
      ec2StackParameters.put(ec2Template.getAwsKey("instanceTypeGEN"), stackInstance.getGenInstanceType());
      ec2StackParameters.put(ec2Template.getAwsKey("instanceTypeTest"), stackInstance.getTestInstanceType());
      ec2StackParameters.put(ec2Template.getAwsKey("nwBootstrapSecret"), rdsStackName);
      ec2StackParameters.put(ec2Template.getAwsKey("nwBuildNumber"), stackInstance.getBuildNumber());
      ec2StackParameters.put(ec2Template.getAwsKey("nwServerJarPath"), stackInstance.getServerJarUri());
      // The connection string is the DB URL, a slash, the DB name, a colon and the template's
      // DbCacheKey.
      ec2StackParameters.put(ec2Template.getAwsKey("nwDbConnection"), dbUrl + "/" + dbName +
          ":" + ec2Template.getNwParam("DbCacheKey"));
      ec2StackParameters.put(ec2Template.getAwsKey("nwServerIdAPI"), stackInstance.getApiServerId());
      ec2StackParameters.put(ec2Template.getAwsKey("nwServerIdAUTH"), stackInstance.getAuthServerId());
      ec2StackParameters.put(ec2Template.getAwsKey("nwServerIdGEN"), stackInstance.getGenServerId());
      ec2StackParameters.put(ec2Template.getAwsKey("nwServerIdTEST"), stackInstance.getTestServerId());
      ec2StackParameters.put(ec2Template.getAwsKey("nwPsrStackName"), stackInstance.getInstanceName());
      // One timestamp is shared by all version parameters, so every server group gets the same
      // value for this create.
      final String timestamp = Instant.now().toString();
      ec2StackParameters.put(ec2Template.getAwsKey("versionAPI"), timestamp);
      ec2StackParameters.put(ec2Template.getAwsKey("versionAPITEST"), timestamp);
      ec2StackParameters.put(ec2Template.getAwsKey("versionAUTH"), timestamp);
      ec2StackParameters.put(ec2Template.getAwsKey("versionGEN"), timestamp);
      ec2StackParameters.put(ec2Template.getAwsKey("versionTEST"), timestamp);

      createStack(ec2StackName, ec2Template.getUrl(), ec2StackParameters);
      // The API and login URLs are the template's Prefix value, then the instance name, then its
      // Suffix value.
      stackInstance.setApiUrl(ec2Template.getNwParam("ApiUrl" + PREFIX)
          + instanceName + ec2Template.getNwParam("ApiUrl" + SUFFIX));
      stackInstance.setLoginUrl(ec2Template.getNwParam("LoginUrl" + PREFIX)
          + instanceName + ec2Template.getNwParam("LoginUrl" + SUFFIX));
      updateProgress(PSRStackInstanceStatus.CONFIGURING_APPD);
    }

    if (stackInstance.getStatus() == PSRStackInstanceStatus.CONFIGURING_APPD) {
      // From here both stacks exist, so teardown starts at the EC2 stack.
      if (terminate(PSRStackInstanceStatus.DELETING_EC2)) {
        return BatchJobStatus.STOPPED;
      }
      if (stackInstance.isAppDynamicsEnabled()) {
        AppDynamicsUtils.clearOutAppDAutomaticTransactionDetectionRulesForApp(ec2StackName);
      }
      updateProgress(PSRStackInstanceStatus.READY);
    }

    if (stackInstance.getStatus() == PSRStackInstanceStatus.READY) {
      if (terminate(PSRStackInstanceStatus.DELETING_EC2)) {
        return BatchJobStatus.STOPPED;
      }
      updateProgress(PSRStackInstanceStatus.READY);
    }

    // A test run that started this job is closed as SUCCESS only when it recorded no errors;
    // otherwise it is closed as ERROR.
    if (testRun != null) {
      testRun.setStatus(testRun.getErrors().isEmpty() ? PSRTestRunStatus.SUCCESS : PSRTestRunStatus.ERROR);
      testRun.save(nwUserContext);
    }

    return BatchJobStatus.SUCCESS;
  }

  @Override
  PSRStackInstanceStatus getFailureStatus() {
    return failureStatus;
  }

  @Override
  PSRTestRunStatus getTestRunStatus() {
    return PSRTestRunStatus.CREATING_PSR_STACK;
  }

  /**
   * Stops only when this job is not itself a teardown and checkJobContext() returns false. It
   * records nextStatus, switches the failure status to STOP_FAILED, and runs the delete job
   * synchronously with terminating set to true, so the delete job does not re-enter this path.
   * Callers pass the status matching how far creation got.
   */
  private boolean terminate(final PSRStackInstanceStatus nextStatus) throws NwException {
    if (!isTerminating() && !checkJobContext()) {
      updateProgress(nextStatus);
      failureStatus = PSRStackInstanceStatus.STOP_FAILED;
      new PSRDeleteStackInstanceJob(getJobContext(), getNwUserContext(), getStackInstance(), true).runStackInstanceJob();
      return true;
    }
    return false;
  }

  /**
   * When adopting and the stack already reports a status, the start call is skipped and the
   * existing stack is reused. In every case the method waits until the stack has started.
   */
  private void createStack(final String stackName, final String templateUrl,
                           final Map<String, String> stackParameters) throws NwException {
    try (AwsClient awsClient = AwsClientUtilities.getAwsClient()) {
      final AwsStack awsStack = new AwsStack(stackName, null);
      // With adoption off, the stack is started without checking whether it already exists.
      if (!isAdopting() || awsStack.getStatus(awsClient) == null) {
        AwsUtils.startStackFromTemplateURL(awsClient, stackName, templateUrl, stackParameters);
      }
      awsStack.waitUntilStarted(awsClient);
    }
  }

  void updateDatabase() throws NwException {
    final NwContext nwUserContext = getNwUserContext();
    final PSRStackInstance stackInstance = getStackInstance();
    final String instanceName = stackInstance.getInstanceName();
    final String rdsStackName = stackInstance.getRdsStackName();
    final CloudDatabases cloudDb = stackInstance.getCloudDatabase();
    // An uncached CLOUDAUTH connection to the instance's cloud database. All record patches and
    // test user creation share it and become visible only at the single commit at the end.
    try (NwDbConnection connection = NwDbConnection.getUncachedConnection(nwUserContext, BdmType.CLOUDAUTH, null,
        cloudDb)) {
      // Each call patches one record, found by the template's key value, so it points at this
      // instance's secret, database, zone and stack names.
      updateRecord(cloudDb, connection, SecretManager.SECRET_TABLE_ENTRY, SecretManager.SECRET_FIELD_TYPES,
          new Document("SecretName", rdsTemplate.getNwParam("SecretName")),
          new Document(Map.of("SecretName", rdsStackName, DESCRIPTION,
              "Generated PSR Stack Instance RDS secret")));
      updateRecord(cloudDb, connection, CloudDatabases.DATABASES_TABLE_ENTRY, CloudDatabases.ZNW_DATABASES_FIELD_TYPES,
          new Document("DatabaseKey", rdsTemplate.getNwParam("DatabaseKey")),
          new Document(Map.of("URL", stackInstance.getDbUrl(), "SecretName", rdsStackName, DESCRIPTION,
              "Generated PSR Stack Instance DB record")));
      updateRecord(cloudDb, connection, CloudZones.TABLE_ENTRY, CloudZones.FIELD_TYPE_MAP,
          new Document("Zone", rdsTemplate.getNwParam("Zone")),
          new Document(Map.of("ZoneProxyHost",
              rdsTemplate.getNwParam("ZoneProxyHost" + PREFIX) + instanceName
                  + rdsTemplate.getNwParam("ZoneProxyHost" + SUFFIX),
              "NotifyExtConnect", rdsTemplate.getNwParam("NotifyExtConnect" + PREFIX) + instanceName
                  + rdsTemplate.getNwParam("NotifyExtConnect" + SUFFIX),
              DESCRIPTION, "Generated PSR Stack Instance Zone record")));
      // The system message is effective from now, in UTC, for five years.
      final ZonedDateTime now = ZonedDateTime.now().withZoneSameInstant(ZoneId.of("UTC"));
      updateRecord(cloudDb, connection, new AbstractMap.SimpleEntry<>("SystemMessages", BdmType.CLOUDAUTH),
          Map.of("SystemMessageTitle", NwDataFieldType.TEXT), new Document("SystemMessageTitle", "PSR Environment"),
          new Document(Map.of("ActiveSystemMessage", true,
              "SystemMessageEffectiveFrom", NwDateUtils.toISODateTime(now),
              "SystemMessageEffectiveThrough", NwDateUtils.toISODateTime(now.plusYears(5)),
              "SystemMessage", NwMessageUtils.getLocalizedMessage(nwUserContext.getLocale(), PSRDataGenJob.PSR_MESSAGES_FILE_NAME,
                  "SYSTEM_MESSAGE", new String[] {instanceName}))));
      // Passes an empty filter and field map, and the patch sets only DefaultZone.
      updateRecord(cloudDb, connection, USERS_TABLE_ENTRY, Map.of(), new Document(), UPDATE_DEFAULT_ZONE_DOC);
      createTestUsers(connection);

      // Committed after the test users are created, so an exception in any earlier step leaves
      // nothing committed through this connection.
      connection.commit();
    }
  }

  private void updateRecord(final CloudDatabases cloudDb, final NwDbConnection connection,
                            final Map.Entry<String, BdmType> tableEntry, final Map<String, NwDataFieldType> fieldTypeMap,
                            final Document filterCriteriaDoc, final Document updateDoc) throws NwException {
    // Runs in patch mode with tenancy skipped, so only the fields in updateDoc change.
    final int updatedRecordCount = new NwDbUpdateStatementLowLevelBuilder(getNwUserContext(), cloudDb,
        tableEntry, updateDoc).setFilterCriteriaAndFieldMap(filterCriteriaDoc, fieldTypeMap).setPatchMode(true)
        .setSkipTenancy(true).build().execute(connection).getNumberOfRecordsUpdated();
    // A missing target record is an error for a fresh create. When adopting, zero updates are
    // tolerated, since the data may already be in place.
    if (updatedRecordCount == 0 && !isAdopting()) {
      throw new PSRRuntimeException(PSRRuntimeException.ErrorCode.QUERY_KEY_MISSING, tableEntry.getKey(),
          filterCriteriaDoc.toJson());
    }
  }

  void createTestUsers(final NwDbConnection connection) throws NwException {
    final NwContext nwCtx = getNwUserContext();
    final PSRStackInstance stackInstance = getStackInstance();
    final List<PSRBaseUser> baseUsers = stackInstance.getBaseUsers();
    // With no base users, no test suite is built and no test users are added.
    if (!baseUsers.isEmpty()) {
      final ServerTestSuite serverTestSuite = new ServerTestSuite(stackInstance.getBaseUsersTenant(), baseUsers);
      final Document stsDoc = NwDataUtils.objectToDocument(serverTestSuite);
      final Map<String, String> testUsers = new TestSuitePrep(nwCtx, nwCtx.getUser()).createUsersPsr(connection, stsDoc);
      // Each entry in the returned map becomes one PSRTestUser on the stack instance.
      testUsers.forEach((k, v) -> stackInstance.addTestUser(new PSRTestUser(k, v)));
    }
  }
}
