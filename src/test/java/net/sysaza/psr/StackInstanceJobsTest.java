/*
 * Plays the stack instance create, delete and stop flows through HostFixture and checks the
 * resulting store: instance fields, CloudFormation stack parameters, platform records, job
 * statuses and recorded errors. Inserts and actions queue batch jobs, and a later "run" command
 * processes them; "stop" issued before "run" ends a queued job. Several tests change the store
 * directly with edit, to set up states the jobs would otherwise have to reach themselves.
 */
package net.sysaza.psr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 1-5, 10 and 11: the stack-instance logic blocks and jobs, played through PsrHost.
 */
class StackInstanceJobsTest {

    /**
     * JUnit gives each test its own directory, so every test starts from a fresh copy of the
     * store.
     */
    @TempDir
    Path dir;

    private Document stack(HostFixture host, String name) throws IOException {
        // Returns the first stack with that name, or null when there is none, which the delete
        // tests rely on.
        return host.table("AwsStacks").stream().filter(s -> name.equals(s.get("StackName"))).findFirst().orElse(null);
    }

    @Test
    void createBuildsBothStacksPatchesTheDatabaseAndNotifies() throws IOException {
        // withReadyInstance inserts the example instance, which queues the create job, and then
        // runs it.
        final HostFixture host = new HostFixture(dir).withReadyInstance();

        assertEquals("SUCCESS", host.job("V2_PSR_CREATE_STACK_INSTANCE").get("Status"));
        // output() holds only the last command, "run", so the Ready notification must be printed
        // while the create job runs.
        assertTrue(host.output().contains("notification: perf01, status = Ready"), host.output());
        final Document instance = host.only("PSRStackInstance");
        assertEquals("Ready", instance.get("PSRSIStatus"));
        assertEquals("jdbc:postgresql://PSRRDSperf01.db.psr.example.com:5432", instance.get("PSRSIDbUrl"));
        // The three values are compared as one list, so a failure shows all of them together.
        assertEquals(List.of("psrdb", "psrcloud", "PSREC2perf01"), List.of(instance.get("PSRSIDbName"),
            instance.get("PSRSICloudSchema"), instance.get("PSRSIEC2StackName")));
        assertTrue(instance.getString("PSRSIApiUrl").endsWith("/api/perf01"));
        assertTrue(instance.getString("PSRSILoginUrl").endsWith("/login/perf01"));
        assertEquals(List.of("psr.tester1", "psr.tester2", "psr.viewer1"), instance.getList("PSRSITestUsers",
            Document.class).stream().map(u -> u.get("PSRSITestUserName")).toList());
        // Index 0 is psr.tester1, the first test user in the order checked above.
        assertEquals("Tester#2026", instance.getList("PSRSITestUsers", Document.class).get(0).get("PSRSITestUserPassword"));

        // These are the parameters the RDS stack was created with: instance class, snapshot,
        // secret name and engine.
        final Document rds = stack(host, "PSRRDSperf01").get("Parameters", Document.class);
        assertEquals(List.of("db.r6g.xlarge", "psr-base-2026-4", "PSRRDSperf01", "postgres"), List.of(
            rds.get("DBInstanceClass"), rds.get("DBSnapshotName"), rds.get("DBSecretName"), rds.get("Engine")));
        final Document ec2 = stack(host, "PSREC2perf01").get("Parameters", Document.class);
        // Counts, the build number and the AppDynamics flag are stored as strings, not numbers or
        // booleans.
        assertEquals(List.of("2", "c6i.xlarge", "psr-api", "PSRRDSperf01", "121", "true"), List.of(ec2.get("CountAPI"),
            ec2.get("InstanceTypeAPI"), ec2.get("NwServerIdAPI"), ec2.get("NwBootstrapSecret"), ec2.get("NwBuildNumber"),
            ec2.get("EnableAppDynamics")));
        // The EC2 stack's connection string is the instance's database URL followed by
        // "/psrdb:psrcache".
        assertEquals("jdbc:postgresql://PSRRDSperf01.db.psr.example.com:5432/psrdb:psrcache", ec2.get("NwDbConnection"));
        assertEquals(ec2.get("VersionAPI"), ec2.get("VersionGEN"));

        assertEquals("PSRRDSperf01", host.only("znwSecrets").get("SecretName"));
        assertEquals(List.of("PSRRDSperf01", "jdbc:postgresql://PSRRDSperf01.db.psr.example.com:5432"),
            List.of(host.only("znwDatabases").get("SecretName"), host.only("znwDatabases").get("URL")));
        assertEquals("https://perf01.psr.example.com", host.only("znwZones").get("ZoneProxyHost"));
        assertEquals(true, host.only("SystemMessages").get("ActiveSystemMessage"));
        assertTrue(host.only("SystemMessages").getString("SystemMessage").contains("perf01"));
        // The six platform users all end up with psr.master as their default zone.
        assertEquals(6, host.table("znwUsers").size());
        assertTrue(host.table("znwUsers").stream().allMatch(u -> "psr.master".equals(u.get("DefaultZone"))));
        // The rules are cleared for an application named after the EC2 stack.
        assertEquals("PSREC2perf01", host.only("AppDClearedRules").get("Application"));
    }

    @Test
    void anIllegalInstanceNameIsRefused() throws IOException {
        final HostFixture host = new HostFixture(dir);
        // append replaces the existing PSRSIName; "1bad" is illegal because it starts with a
        // digit.
        final Document record = HostFixture.example("stack-instance.json").append("PSRSIName", "1bad");

        final Path file = Files.writeString(dir.resolve("bad.json"), record.toJson());
        // The insert fails with exit code 1 and stores nothing, so the name is rejected before the
        // record is saved.
        assertEquals(1, host.host("insert", "PSRStackInstance", file.toString()));

        assertTrue(host.output().contains("PSR-001"), host.output());
        assertTrue(host.table("PSRStackInstance").isEmpty());
    }

    @Test
    void deleteRemovesBothStacksTheirSecretsAndTheRecord() throws IOException {
        final HostFixture host = new HostFixture(dir).withReadyInstance();

        // An action names the action, the table and a key=value filter that selects the record.
        assertEquals(0, host.host("action", "PSRDeleteStackInstance", "PSRStackInstance", "PSRSIName=perf01"));
        host.host("run");

        assertEquals("SUCCESS", host.job("V2_PSR_DELETE_STACK_INSTANCE").get("Status"));
        assertTrue(host.table("PSRStackInstance").isEmpty());
        assertTrue(host.table("AwsStacks").isEmpty());
        assertTrue(host.table("AwsSecrets").isEmpty());
    }

    @Test
    void deleteOfANewInstanceRemovesItAtOnceAndOfAWorkingOneIsRefused() throws IOException {
        final HostFixture host = new HostFixture(dir);
        host.insert("PSRStackInstance", HostFixture.example("stack-instance.json"));

        // The instance is set straight to a working status, without running the create job, to
        // test that delete refuses it.
        host.edit(state -> state.getList("PSRStackInstance", Document.class).get(0)
            .put("PSRSIStatus", "Creating EC2 Instances"));
        assertEquals(1, host.host("action", "PSRDeleteStackInstance", "PSRStackInstance", "PSRSIName=perf01"));
        assertTrue(host.output().contains("PSR-011"), host.output());

        host.edit(state -> state.getList("PSRStackInstance", Document.class).get(0).put("PSRSIStatus", "New"));
        // A New instance is removed at once and no delete job is queued; the one BatchJobs entry
        // is the create job queued by the insert.
        assertEquals(0, host.host("action", "PSRDeleteStackInstance", "PSRStackInstance", "PSRSIName=perf01"));
        assertTrue(host.table("PSRStackInstance").isEmpty());
        assertEquals(1, host.table("BatchJobs").size());
    }

    @Test
    void aStackAlreadyGoneIsAJobErrorAndTheDeleteCarriesOn() throws IOException {
        final HostFixture host = new HostFixture(dir).withReadyInstance();
        // Removing the EC2 stack from the store makes its deletion hit a stack that no longer
        // exists.
        host.edit(state -> state.getList("AwsStacks", Document.class).removeIf(s -> "PSREC2perf01".equals(s.get("StackName"))));

        host.host("action", "PSRDeleteStackInstance", "PSRStackInstance", "PSRSIName=perf01");
        host.host("run");

        final Document job = host.job("V2_PSR_DELETE_STACK_INSTANCE");
        assertEquals("SUCCESS", job.get("Status"));
        // The missing stack is recorded as an AWS-003 job error, yet the job still ends as SUCCESS
        // and finishes the cleanup.
        assertTrue(job.getList("Errors", Document.class).get(0).getString("PSRSIExceptionMessage").contains("AWS-003"));
        assertTrue(host.table("PSRStackInstance").isEmpty());
        assertTrue(host.table("AwsStacks").isEmpty());
    }

    @Test
    void aStoppedCreateDeletesTheNewRecord() throws IOException {
        final HostFixture host = new HostFixture(dir);
        host.insert("PSRStackInstance", HostFixture.example("stack-instance.json"));

        // Stopping the queued create job before "run" leaves it STOPPED and removes the record it
        // would have built.
        host.host("stop", host.job("V2_PSR_CREATE_STACK_INSTANCE").getString("nwId"));
        host.host("run");

        assertEquals("STOPPED", host.job("V2_PSR_CREATE_STACK_INSTANCE").get("Status"));
        assertTrue(host.table("PSRStackInstance").isEmpty());
        assertTrue(host.table("AwsStacks").isEmpty());
    }

    @Test
    void aStoppedDeleteReturnsTheInstanceToReady() throws IOException {
        final HostFixture host = new HostFixture(dir).withReadyInstance();
        host.host("action", "PSRDeleteStackInstance", "PSRStackInstance", "PSRSIName=perf01");

        // Stopping the queued delete puts the instance back to Ready and leaves both stacks in
        // place.
        host.host("stop", host.job("V2_PSR_DELETE_STACK_INSTANCE").getString("nwId"));
        host.host("run");

        assertEquals("STOPPED", host.job("V2_PSR_DELETE_STACK_INSTANCE").get("Status"));
        assertEquals("Ready", host.only("PSRStackInstance").get("PSRSIStatus"));
        assertEquals(2, host.table("AwsStacks").size());
    }

    @Test
    void anAdoptedCreateWaitsOnTheExistingRdsStack() throws IOException {
        final HostFixture host = new HostFixture(dir);
        host.insert("PSRStackInstance", HostFixture.example("stack-instance.json"));
        host.edit(state -> {
            // This sets up a store as if an earlier host had died mid-create: the job is
            // PROCESSING, the instance is creating its RDS stack, and that stack and its secret
            // already exist.
            state.getList("BatchJobs", Document.class).get(0).put("Status", "PROCESSING");
            state.getList("PSRStackInstance", Document.class).get(0).append("PSRSIStatus", "Creating RDS Instance")
                .append("PSRSIRDSStackName", "PSRRDSperf01");
            state.append("AwsStacks", List.of(new Document("StackName", "PSRRDSperf01").append("Status", "CREATE_IN_PROGRESS")
                .append("Parameters", new Document("Started", "before"))));
            state.append("AwsSecrets", List.of(new Document("SecretName", "PSRRDSperf01").append("username", "u")
                .append("password", "p")));
        });

        host.host("run");

        assertEquals("SUCCESS", host.job("V2_PSR_CREATE_STACK_INSTANCE").get("Status"));
        assertEquals("Ready", host.only("PSRStackInstance").get("PSRSIStatus"));
        final Document rds = stack(host, "PSRRDSperf01");
        assertEquals("CREATE_COMPLETE", rds.get("Status"));
        // The parameters are unchanged, which shows the existing RDS stack was waited on rather
        // than created again.
        assertEquals(new Document("Started", "before"), rds.get("Parameters"));
    }

    @Test
    void aFailureIsRecordedOnTheInstanceItsTestRunAndTheJob() throws IOException {
        final HostFixture host = new HostFixture(dir);
        host.edit(state -> {
            // Removing the PSRRDS template makes the create fail with AWS-001. The test run
            // supplies a second record that should also receive the failure.
            state.getList("CloudFormationTemplate", Document.class).removeIf(t -> "PSRRDS".equals(t.get("CFTemplateName")));
            state.append("PSRTestRun", List.of(new Document("PSRTRName", "Nightly1").append("PSRTRStatus", "NEW")));
        });
        host.insert("PSRStackInstance", HostFixture.example("stack-instance.json").append("PSRSITestRunName", "Nightly1"));

        host.host("run");

        final Document job = host.job("V2_PSR_CREATE_STACK_INSTANCE");
        assertEquals("FAILED", job.get("Status"));
        final String error = job.getList("Errors", Document.class).get(0).getString("PSRSIExceptionMessage");
        assertTrue(error.contains("AWS-001 CloudFormation template PSRRDS does not exist"), error);
        final Document instance = host.only("PSRStackInstance");
        assertEquals("Create Failed", instance.get("PSRSIStatus"));
        // The same message is stored on the job's first error, the instance's error and the test
        // run's first error, and it is printed after "details: ".
        assertEquals(error, instance.get("PSRSIError", Document.class).get("PSRSIExceptionMessage"));
        final Document testRun = host.only("PSRTestRun");
        assertEquals("ERROR", testRun.get("PSRTRStatus"));
        assertEquals(error, testRun.getList("PSRTRError", Document.class).get(0).get("PSRSIExceptionMessage"));
        assertTrue(host.output().contains("details: " + error), host.output());
    }

    @Test
    void setUsersDefaultZoneReturnsTheRecordUnchanged() throws IOException {
        final HostFixture host = new HostFixture(dir);
        host.host("show", "PSRStackDefinition");
        // This snapshot lets the check below prove that the action leaves the definition record
        // unchanged.
        final Document definition = host.only("PSRStackDefinition");

        assertEquals(0, host.host("action", "PSRSetUsersDefaultZone", "PSRStackDefinition", "PSRSDName=Standard"));

        assertTrue(host.table("znwUsers").stream().allMatch(u -> "psr.master".equals(u.get("DefaultZone"))));
        assertEquals(definition, host.only("PSRStackDefinition"));
        // The action creates no BatchJobs key at all, so it does its work directly without queuing
        // a job.
        assertNull(host.state().get("BatchJobs"));
    }
}
