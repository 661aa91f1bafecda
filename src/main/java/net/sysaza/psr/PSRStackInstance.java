/*
 * Holds one stack instance as a persisted record whose fields map to document keys through their
 * NwDataField annotations. createFromDefinition makes a new instance: it loads the latest server
 * build for the definition's release and sets a generated name, NEW status and the default
 * templates. Existing instances come back through loadByName. Package code sets status, stack
 * names, database details and errors while jobs run, and save writes the whole record back on its
 * own committed connection. checkValues runs both before serialization and after deserialization,
 * so every record that is written or read must carry a valid instance name.
 */
package net.sysaza.psr;

import java.io.Serializable;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.sysaza.authentication.SecretManager;
import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDeleteStatement;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Describes a stack instance created from a stack definition. It links to a specific build number.
 */
@NwDataEnabled
public final class PSRStackInstance extends PSRStackDefinition implements Serializable {
  /**
   * Every stored key on this record starts with this prefix, and the error and job parameter
   * classes build their keys from it too, so the same key text appears across those classes.
   */
  static final String SI_KEY_PREFIX = "PSRSI";
  private static final String SI_NAME_KEY = SI_KEY_PREFIX + "Name";
  static final String SI_STATUS_KEY = SI_KEY_PREFIX + "Status";
  static final String SI_RDS_STACK_NAME_KEY = SI_KEY_PREFIX + "RDSStackName";

  static final String TABLE_NAME = "PSRStackInstance";
  static final BdmType BDM_TYPE = BdmType.CLOUDADMIN;
  /**
   * Pairs the table with its database type; the query, update and delete builders all take this
   * entry.
   */
  static final Map.Entry<String, BdmType> TABLE_ENTRY = Map.entry(TABLE_NAME, BDM_TYPE);
  /**
   * Built once from this class's field annotations and passed to the query builder in loadByName.
   */
  private static final Map<String, NwDataFieldType> FIELD_TYPE_MAP =
      NwDataUtils.getFieldsTypeMap(PSRStackInstance.class, true);

  private static final int INSTANCE_NAME_MIN_LENGTH = 4;
  private static final int INSTANCE_NAME_MAX_LENGTH = 20;
  /**
   * A letter followed by 3 to 19 letters or digits, so names run from 4 to 20 characters with no
   * punctuation; for example abc (3 characters) and ab-cd fail, while abcd passes.
   */
  private static final Pattern INSTANCE_NAME_PATTERN =
      Pattern.compile("[a-zA-Z][a-zA-Z0-9]{" + (INSTANCE_NAME_MIN_LENGTH - 1) + "," + (INSTANCE_NAME_MAX_LENGTH - 1) + "}");
  /**
   * Gives 17 digits down to the millisecond; with the leading T a generated name is 18 characters,
   * inside the 4 to 20 limit, and starts with a letter as the pattern requires.
   */
  private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

  /**
   * Template names set on every new instance by the private constructor; the public setters may
   * replace them later.
   */
  static final String DEFAULT_RDS_CFT = "PSRRDS";
  static final String DEFAULT_EC2_CFT = "PSREC2";

  @NwDataField(key = SI_NAME_KEY, type = NwDataFieldType.TEXT, required = true)
  private String instanceName;

  @NwDataField(key = SI_STATUS_KEY, type = NwDataFieldType.TEXT)
  private PSRStackInstanceStatus status;

  @NwDataField(key = SI_KEY_PREFIX + "LoginUrl", type = NwDataFieldType.LINK)
  private String loginUrl;

  @NwDataField(key = SI_KEY_PREFIX + "Description", type = NwDataFieldType.TEXT)
  private String instanceDescription;

  @NwDataField(key = SI_KEY_PREFIX + "BuildNumber", type = NwDataFieldType.TEXT)
  private String buildNumber;

  @NwDataField(key = SI_KEY_PREFIX + "JenkinsBuild", type = NwDataFieldType.SCHEMA_LOOKUP)
  private String jenkinsBuild;

  @NwDataField(key = SI_KEY_PREFIX + "ServerJarURI", type = NwDataFieldType.TEXT)
  private String serverJarUri;

  @NwDataField(key = SI_RDS_STACK_NAME_KEY, type = NwDataFieldType.TEXT)
  private String rdsStackName;

  @NwDataField(key = SI_KEY_PREFIX + "DbUrl", type = NwDataFieldType.TEXT)
  private String dbUrl;

  @NwDataField(key = SI_KEY_PREFIX + "DbName", type = NwDataFieldType.TEXT)
  private String dbName;

  @NwDataField(key = SI_KEY_PREFIX + "CloudSchema", type = NwDataFieldType.TEXT)
  private String cloudSchema;

  @NwDataField(key = SI_KEY_PREFIX + "EC2StackName", type = NwDataFieldType.TEXT)
  private String ec2StackName;

  @NwDataField(key = SI_KEY_PREFIX + "ApiUrl", type = NwDataFieldType.TEXT)
  private String apiUrl;

  @NwDataField(key = SI_KEY_PREFIX + "TestRunName", type = NwDataFieldType.TEXT)
  private String testRunName;

  @NwDataField(key = SI_KEY_PREFIX + "JobId", type = NwDataFieldType.ID)
  private String jobId;

  @NwDataField(key = SI_KEY_PREFIX + "RDSCloudFormationTemplate", type = NwDataFieldType.TEXT)
  private String rdsCloudFormationTemplate;

  @NwDataField(key = SI_KEY_PREFIX + "EC2CloudFormationTemplate", type = NwDataFieldType.TEXT)
  private String ec2CloudFormationTemplate;

  @NwDataField(key = SI_KEY_PREFIX + "Error", type = NwDataFieldType.OBJECT)
  private PSRStackInstanceError error;

  @NwDataField(key = SI_KEY_PREFIX + "TestUsers", type = NwDataFieldType.SUBTABLE)
  private List<PSRTestUser> testUsers;

  public static @NonNull PSRStackInstance loadByName(@NonNull final NwContext nwCtx, @NonNull final String name)
      throws NwException {
    // Filters on the live nate id plus the name and stops at one row; if several live records
    // share a name, only the first one returned is used.
    final NwDbQueryStatement queryStatement = new NwDbQueryStatementLowLevelBuilder(nwCtx, TABLE_ENTRY)
        .setFieldTypeMap(FIELD_TYPE_MAP)
        .setSkipNateProcessing(true)
        .setFilterCriteria(new Document("nwNateId", NateRecordType.LIVE_NATE_ID).append(SI_NAME_KEY, name))
        .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
        .build();
    // The result set is closed by try-with-resources on both the found and the missing path.
    try (final NwDbQueryResultSet resultSet = queryStatement.execute(NwDbConnection.getConnection(nwCtx, BDM_TYPE))) {
      if (!resultSet.hasNext()) {
        // A missing live record raises this error instead of returning null, so callers can rely
        // on a non-null result.
        throw new PSRRuntimeException(PSRRuntimeException.ErrorCode.STACK_INSTANCE_MISSING, name);
      }
      // Deserializing runs checkValues, so a stored record with an invalid name fails here as
      // well.
      return NwDataUtils.documentToObject(PSRStackInstance.class, resultSet.next());
    }
  }

  static @NonNull PSRStackInstance createFromDefinition(
    @NonNull final NwContext nwCtx,
    @NonNull final PSRStackDefinition stackDefinition,
    @Nullable final String testRunName)
    throws NwException {
    // Always takes the latest build for the definition's release at creation time; its build
    // number, id and jar URI are then fixed in the new instance.
    NextbotServerBuild serverBuild = NextbotServerBuild.loadLatestByRelease(nwCtx, stackDefinition.getRelease());
    return new PSRStackInstance(stackDefinition, serverBuild, testRunName);
  }

  @SuppressWarnings("unused")
  public PSRStackInstance() {
  }

  /**
   * getDefinitionName reads state copied by the super constructor, so that call must stay first. A
   * new instance always starts as NEW with the default templates.
   */
  private PSRStackInstance(
      final PSRStackDefinition stackDefinition,
      final NextbotServerBuild serverBuild,
      final String testRunName) {
    super(stackDefinition);
    // Two instances created in the same UTC millisecond get the same name.
    this.instanceName = "T" + ZonedDateTime.now(ZoneOffset.UTC).format(DATE_TIME_FORMATTER);
    this.status = PSRStackInstanceStatus.NEW;
    this.instanceDescription = "Auto generated from PSR Stack Definition " + getDefinitionName();
    // The build number is kept as text even though the build reports an int.
    this.buildNumber = Integer.toString(serverBuild.getBuildNum());
    this.jenkinsBuild = serverBuild.getNwId();
    this.serverJarUri = serverBuild.getServerJarURI();
    this.testRunName = testRunName;
    this.rdsCloudFormationTemplate = DEFAULT_RDS_CFT;
    this.ec2CloudFormationTemplate = DEFAULT_EC2_CFT;
  }

  public String getInstanceName() {
    return instanceName;
  }

  public PSRStackInstanceStatus getStatus() {
    return status;
  }

  public void setStatus(final PSRStackInstanceStatus status) {
    this.status = status;
  }

  public String getLoginUrl() {
    return loginUrl;
  }

  void setLoginUrl(String loginUrl) {
    this.loginUrl = loginUrl;
  }

  public String getBuildNumber() {
    return buildNumber;
  }

  public String getServerJarUri() {
    return serverJarUri;
  }

  public String getRdsStackName() {
    return rdsStackName;
  }

  void setRdsStackName(final String rdsStackName) {
    this.rdsStackName = rdsStackName;
  }

  public String getDbUrl() {
    return dbUrl;
  }

  void setDbUrl(String dbUrl) {
    this.dbUrl = dbUrl;
  }

  public String getDbName() {
    return dbName;
  }

  void setDbName(String dbName) {
    this.dbName = dbName;
  }

  public String getCloudSchema() {
    return cloudSchema;
  }

  void setCloudSchema(String cloudSchema) {
    this.cloudSchema = cloudSchema;
  }

  public String getEc2StackName() {
    return ec2StackName;
  }

  void setEc2StackName(String ec2StackName) {
    this.ec2StackName = ec2StackName;
  }

  public void setApiUrl(final String apiUrl) {
    this.apiUrl = apiUrl;
  }

  public String getTestRunName() {
    return testRunName;
  }

  public String getJobId() {
    return jobId;
  }

  public void setJobId(String jobId) {
    this.jobId = jobId;
  }

  public String getRdsCloudFormationTemplate() {
    return rdsCloudFormationTemplate;
  }

  public void setRdsCloudFormationTemplate(String rdsCloudFormationTemplate) {
    this.rdsCloudFormationTemplate = rdsCloudFormationTemplate;
  }

  public String getEc2CloudFormationTemplate() {
    return ec2CloudFormationTemplate;
  }

  public void setEc2CloudFormationTemplate(String ec2CloudFormationTemplate) {
    this.ec2CloudFormationTemplate = ec2CloudFormationTemplate;
  }

  public PSRStackInstanceError getError() {
    return error;
  }

  void setError(final PSRStackInstanceError error) {
    this.error = error;
  }

  public String getApiUrl() {
    return apiUrl;
  }

  public @NonNull List<PSRTestUser> getTestUsers() {
    // Gives callers a read-only view, and an empty immutable list instead of null when nothing was
    // added; changes go through addTestUser.
    return testUsers == null ? List.of() : Collections.unmodifiableList(testUsers);
  }

  public boolean addTestUser(final PSRTestUser testUser) {
    // The list starts null after both constructors, so it is created on the first add.
    if (testUsers == null) {
      testUsers = new ArrayList<>();
    }
    return testUsers.add(testUser);
  }

  public CloudDatabases getCloudDatabase() throws NwException {
    // The secret is looked up under the RDS stack name, so rdsStackName must be set before this
    // call; the secret's username and password fields become the database credentials.
    final Document secretValue = SecretManager.getAwsSecretValue(rdsStackName);
    return CloudDatabases.createDbDetails(rdsStackName,
        dbName,
        secretValue.getString("username"),
        secretValue.getString("password"),
        dbUrl,
        cloudSchema,
        false);
  }

  @NwDataPreSerialization
  @NwDataPostDeserialization
  private void checkValues() {
    // A null instanceName makes Pattern.matcher throw a NullPointerException instead of the PSR
    // error.
    if (!INSTANCE_NAME_PATTERN.matcher(instanceName).matches()) {
      throw new PSRRuntimeException(PSRRuntimeException.ErrorCode.ILLEGAL_INSTANCE_NAME,
          INSTANCE_NAME_MIN_LENGTH,
          INSTANCE_NAME_MAX_LENGTH,
          instanceName);
    }
  }

  public void save(final NwContext nwCtx) throws NwException {
    final Document doc = NwDataUtils.objectToDocument(this);
    // Writes the full serialized document rather than a patch, aimed at this record's nwId among
    // live records; serialization runs checkValues first, so an invalid name stops the save before
    // any database work.
    final NwDbUpdateStatement updateStatement = new NwDbUpdateStatementLowLevelBuilder(nwCtx, TABLE_ENTRY, doc)
        .setNateId(NateRecordType.LIVE_NATE_ID)
        .setNwIdFilterCriteria(getNwId())
        .setPatchMode(false)
        .build();
    // An uncached connection with an explicit commit keeps this write in its own transaction; the
    // try block closes the connection after the commit or on failure.
    try (final NwDbConnection nwDbConn = NwDbConnection.getUncachedConnection(nwCtx, BDM_TYPE)) {
      updateStatement.execute(nwDbConn);
      nwDbConn.commit();
    }
  }

  void delete(final NwContext nwCtx) throws NwException {
    // Unlike save, this filter uses only the nwId, with no live nate id.
    final NwDbDeleteStatement deleteStatement = new NwDbDeleteStatementLowLevelBuilder(nwCtx, TABLE_ENTRY)
        .setNwIdFilterCriteria(getNwId())
        .build();
    try (final NwDbConnection nwDbConn = NwDbConnection.getUncachedConnection(nwCtx, BDM_TYPE)) {
      deleteStatement.execute(nwDbConn);
      nwDbConn.commit();
    }
  }
}
