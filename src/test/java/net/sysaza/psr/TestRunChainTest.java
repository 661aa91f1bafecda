/*
 * Runs the test-run flow through HostFixture. Inserting a test run queues a chain of six jobs,
 * from creating the stack through deleting it, and each job depends on every job before it. The
 * tests check data generation results, the AppDynamics and performance metric values stored on the
 * test run, and how skips, timeouts, missing data and missing server ids show up on jobs and on
 * the test run. metricsJobOn builds a store in which one metrics job can run on its own, after a
 * finished automation job.
 */
package net.sysaza.psr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 6-9: the test-run logic block and its chain of jobs, played through PsrHost with the HTTP
 * stand-in playing the AppDynamics controller and the stack's API server.
 */
class TestRunChainTest {

    /**
     * The chain in order; the first test requires each job's Dependencies to list the ids of all
     * the jobs before it.
     */
    private static final List<String> CHAIN = List.of("V2_PSR_CREATE_STACK_INSTANCE", "V2_PSR_DATA_GEN", "V2_AUTOMATION",
        "V2_PSR_APPD_METRIC_EXTRACT", "V2_PSR_PERFORMANCE_METRICS", "V2_PSR_DELETE_STACK_INSTANCE");

    @TempDir
    Path dir;

    /**
     * Finds the metric row by name, tier and type and throws when there is none; getDouble returns
     * null when the stored value is null.
     */
    private static Double metric(Document testRun, String name, String tier, String type) {
        return testRun.getList("PSRTRAppDMetrics", Document.class).stream()
            .filter(m -> m.get("PSRTRAppDMetricName").equals(name) && m.get("PSRTRAppDMetricTier").equals(tier)
                && m.get("PSRTRAppDMetricType").equals(type))
            .findFirst().orElseThrow().getDouble("PSRTRAppDMetricValue");
    }

    private static List<Document> errors(Document job) {
        // A job with no Errors key reads as an empty list.
        return job.getList("Errors", Document.class, List.of());
    }

    @Test
    void aNewStackRunsTheWholeChainEachJobWaitingOnAllBeforeIt() throws IOException {
        final HostFixture host = new HostFixture(dir);
        host.insert("PSRTestRun", HostFixture.example("test-run.json"));
        final Document instance = host.only("PSRStackInstance");
        // Without a named instance, the insert creates one whose name is a T followed by seventeen
        // digits, and the test run records that name.
        assertTrue(instance.getString("PSRSIName").matches("T\\d{17}"));
        assertEquals("121", instance.get("PSRSIBuildNumber"));
        assertEquals(instance.get("PSRSIName"), host.only("PSRTestRun").get("PSRTDStackInstanceName"));

        host.host("run");

        final List<String> ids = new ArrayList<>();
        for (String type : CHAIN) {
            final Document job = host.job(type);
            assertEquals("SUCCESS", job.get("Status"), type);
            // ids grows as the loop runs, so the create job must list no dependencies, the data
            // generation job only the create job's id, and so on.
            assertEquals(ids, job.getList("Dependencies", String.class), type);
            ids.add(job.getString("nwId"));
        }
        final Document dataGen = host.job("V2_PSR_DATA_GEN");
        assertEquals("The data generators have finished: 2 of 2 completed", dataGen.get("Progress"));
        final List<Document> rows = dataGen.get("Results", Document.class).getList("PSRDataGenJobResults", Document.class);
        assertEquals(List.of("Customers", "SalesOrders"), rows.stream().map(r -> r.get("PSRDataGenName")).toList());
        assertEquals(List.of("SUCCESS", "SUCCESS"), rows.stream().map(r -> r.get("PSRDataGenJobStatus")).toList());
        // The two generators write 25 customers and 40 sales orders into the store.
        assertEquals(25, host.table("Customer").size());
        assertEquals(40, host.table("SalesOrder").size());
        final List<Document> generators = host.table("BatchJobs").stream().filter(j -> "V2_DATA_GEN".equals(j.get("JobType")))
            .toList();
        assertTrue(generators.stream().allMatch(j -> "psr.master".equals(j.get("Zone"))));
        // The generator jobs run in the psr.master zone, and the second one waits on the first.
        assertEquals(List.of(generators.get(0).get("nwId")), generators.get(1).get("Dependencies"));

        final Document testRun = host.only("PSRTestRun");
        assertEquals("SUCCESS", testRun.get("PSRTRStatus"));
        // 36 is 4 metric names × 3 tiers × 3 statistic types, one row for each combination.
        assertEquals(36, testRun.getList("PSRTRAppDMetrics", Document.class).size());
        assertEquals(135.0, metric(testRun, "AVERAGE_RESPONSE_TIME", "API", "AVERAGE"));
        assertEquals(51.875, metric(testRun, "CPU_UTILIZATION", "API", "AVERAGE"));
        assertEquals(63.25, metric(testRun, "CPU_UTILIZATION", "AUTH", "NINETY_FIFTH_PERCENTILE"));
        // The chain ends with the delete job, so the instance and both stacks are gone.
        assertTrue(host.table("PSRStackInstance").isEmpty());
        assertTrue(host.table("AwsStacks").isEmpty());
    }

    @Test
    void withoutANewStackTheChainRunsOnAReadyInstanceOnly() throws IOException {
        final HostFixture host = new HostFixture(dir).withReadyInstance();
        final Document testRun = new Document("PSRTRName", "OnPerf01").append("PSRTDName", "Nightly")
            .append("PSRTDStackInstanceName", "perf01");
        host.insert("PSRTestRun", testRun);

        host.host("run");

        // subList(2, 5) is the automation, AppDynamics extraction and performance metrics jobs.
        for (String type : CHAIN.subList(2, 5)) {
            assertEquals("SUCCESS", host.job(type).get("Status"), type);
        }
        // The only create job is the one from withReadyInstance, so a test run on a named instance
        // queues no new create job.
        assertEquals(1, host.table("BatchJobs").stream().filter(j -> CHAIN.get(0).equals(j.get("JobType"))).count());
        assertEquals("Ready", host.only("PSRStackInstance").get("PSRSIStatus"));
        assertEquals(36, host.only("PSRTestRun").getList("PSRTRAppDMetrics", Document.class).size());

        // Putting the instance into a working status makes the next test run on it fail with
        // PSR-013.
        host.edit(state -> state.getList("PSRStackInstance", Document.class).get(0).put("PSRSIStatus", "Generating Data"));
        // append replaces PSRTRName, so the second run is named Two and does not clash with the
        // first.
        final Path file = Files.writeString(dir.resolve("run2.json"), testRun.append("PSRTRName", "Two").toJson());
        assertEquals(1, host.host("insert", "PSRTestRun", file.toString()));
        assertTrue(host.output().contains("PSR-013 Stack instance perf01 cannot run a test while its status is Generating Data"),
            host.output());
    }

    private HostFixture runWithAMissingGenerator(boolean deleteStackOnSuccessOnly) throws IOException {
        final HostFixture host = new HostFixture(dir);
        // The missing generator comes first, so it fails before Customers can run.
        host.insert("PSRTestRun", HostFixture.example("test-run.json")
            .append("PSRTDDataGenerators", List.of(new Document("DataGenName", "Missing"), new Document("DataGenName", "Customers")))
            .append("PSRTDDeleteStackOnSuccessOnly", deleteStackOnSuccessOnly));
        host.host("run");
        return host;
    }

    @Test
    void aFailedGeneratorFailsDataGenerationAndTheDeleteFollowsDeleteStackOnSuccessOnly() throws IOException {
        HostFixture host = runWithAMissingGenerator(false);
        assertEquals("FAILED", host.job("V2_PSR_DATA_GEN").get("Status"));
        final List<Document> rows = host.job("V2_PSR_DATA_GEN").get("Results", Document.class)
            .getList("PSRDataGenJobResults", Document.class);
        // Customers is SKIPPED because the generator before it failed.
        assertEquals(List.of("FAILED", "SKIPPED"), rows.stream().map(r -> r.get("PSRDataGenJobStatus")).toList());
        assertEquals("No data generator named Missing", rows.get(0).get("PSRDataGenMessage"));
        for (String type : CHAIN.subList(2, 5)) {
            assertEquals("SKIPPED", host.job(type).get("Status"), type);
        }
        // Because DeleteStackOnSuccessOnly is false, the delete still runs after the failed chain
        // and removes the stacks.
        assertEquals("SUCCESS", host.job(CHAIN.get(5)).get("Status"));
        final Document testRun = host.only("PSRTestRun");
        assertEquals("ERROR", testRun.get("PSRTRStatus"));
        assertEquals("One or more data generators failed",
            testRun.getList("PSRTRError", Document.class).get(0).get("PSRDataGenExceptionMessage"));
        assertTrue(host.table("AwsStacks").isEmpty());

        // The field is moved to a new subdirectory, so the second fixture starts from a fresh
        // store.
        dir = dir.resolve("onSuccessOnly");
        Files.createDirectories(dir);
        host = runWithAMissingGenerator(true);
        // Because DeleteStackOnSuccessOnly is true, the delete is skipped and the instance stays
        // Ready with both stacks.
        assertEquals("SKIPPED", host.job(CHAIN.get(5)).get("Status"));
        assertEquals("Ready", host.only("PSRStackInstance").get("PSRSIStatus"));
        assertEquals(2, host.table("AwsStacks").size());
    }

    @Test
    void dataGenerationStillWaitingAtItsTimeoutSaysSo() throws IOException {
        final HostFixture host = new HostFixture(dir);
        // A timeout of 0 ends the wait at once. The job still succeeds and reports both generators
        // as still SUBMITTED.
        host.insert("PSRTestRun", HostFixture.example("test-run.json").append("PSRTDDataGeneratorTimeout", 0));

        host.host("run");

        final Document dataGen = host.job("V2_PSR_DATA_GEN");
        assertEquals("SUCCESS", dataGen.get("Status"));
        assertEquals("Waiting for the data generators: 0 of 2 completed", dataGen.get("Progress"));
        assertEquals(List.of("SUBMITTED", "SUBMITTED"), dataGen.get("Results", Document.class)
            .getList("PSRDataGenJobResults", Document.class).stream().map(r -> r.get("PSRDataGenJobStatus")).toList());
    }

    /**
     * A Ready perf01, a test run in the given status and a metrics job of the given type, measured
     * over an automation job that ran two hours ago.
     */
    private HostFixture metricsJobOn(String testRunStatus, String jobType) throws IOException {
        final HostFixture host = new HostFixture(dir).withReadyInstance();
        // The automation job ran ten minutes, from two hours ago to one hour fifty minutes ago;
        // that span is the window the metrics are measured over.
        final Instant start = Instant.now().minus(Duration.ofHours(2));
        host.edit(state -> {
            state.append("PSRTestRun", List.of(new Document("PSRTRName", "Manual1").append("PSRTRStatus", testRunStatus)));
            final List<Document> jobs = state.getList("BatchJobs", Document.class);
            jobs.add(new Document("nwId", "auto1").append("JobType", "V2_AUTOMATION").append("Status", "SUCCESS")
                .append("Parameters", new Document()).append("StatusHistory", List.of(
                    new Document("Status", "PROCESSING").append("Instant", start.toString()),
                    new Document("Status", "SUCCESS").append("Instant", start.plusSeconds(600).toString()))));
            // The metrics job is linked to its test run, instance and automation job only through
            // these parameters.
            jobs.add(new Document("JobType", jobType).append("Status", "SUBMITTED").append("User", "admin")
                .append("Parameters", new Document("PSRTestRunName", "Manual1").append("StackInstanceName", "perf01")
                    .append("AutomationBatchJobId", "auto1")));
        });
        return host;
    }

    @Test
    void appDExtractionNeedsCompletedTests() throws IOException {
        final HostFixture host = metricsJobOn("RUNNING_TESTS", "V2_PSR_APPD_METRIC_EXTRACT");

        host.host("run");

        final Document job = host.job("V2_PSR_APPD_METRIC_EXTRACT");
        assertEquals("FAILED", job.get("Status"));
        // The test run is not TESTS_COMPLETED, so extraction fails the whole job with PSR-101 and
        // sets the test run to ERROR.
        assertTrue(errors(job).get(0).getString("ExceptionMessage").startsWith("PSR-101"), job.toJson());
        assertEquals("ERROR", host.only("PSRTestRun").get("PSRTRStatus"));
    }

    @Test
    void anAppDMetricPathWithoutDataGetsANullValueAndAJobError() throws IOException {
        final HostFixture host = metricsJobOn("TESTS_COMPLETED", "V2_PSR_APPD_METRIC_EXTRACT");
        // Removing GEN's calls-per-minute data leaves that path with no values for any of its
        // three statistic types.
        host.edit(state -> state.getList("AppDMetricData", Document.class)
            .removeIf(d -> d.getString("MetricPath").equals("Overall Application Performance|psr-gen|Calls per Minute")));

        host.host("run");

        final Document job = host.job("V2_PSR_APPD_METRIC_EXTRACT");
        assertEquals("SUCCESS", job.get("Status"));
        // 3 failed plus 15 extracted makes 18, which is 2 AppDynamics metrics × 3 tiers × 3 types.
        // Each failure adds one job error, and the job still succeeds.
        assertEquals(3, job.get("Results", Document.class).get("MetricsFailedCount"));
        assertEquals(15, job.get("Results", Document.class).get("MetricsExtractedCount"));
        assertEquals(3, errors(job).size());
        assertTrue(errors(job).get(0).getString("ExceptionMessage").startsWith("APPD-003"));
        final Document testRun = host.only("PSRTestRun");
        assertNull(metric(testRun, "CALLS_PER_MINUTE", "GEN", "AVERAGE"));
        // The other GEN metric is still extracted, so one path's failure does not stop the rest.
        assertEquals(155.0, metric(testRun, "AVERAGE_RESPONSE_TIME", "GEN", "AVERAGE"));
    }

    @Test
    void aTierWithoutPerformanceValuesGetsANullValueAndAJobError() throws IOException {
        final HostFixture host = metricsJobOn("TESTS_COMPLETED", "V2_PSR_PERFORMANCE_METRICS");
        // Without GEN data, both platform metrics fail for all three types, which makes 6 errors.
        host.edit(state -> state.getList("PerformanceMetricData", Document.class).removeIf(d -> "psr-gen".equals(d.get("ServerId"))));

        host.host("run");

        final Document job = host.job("V2_PSR_PERFORMANCE_METRICS");
        assertEquals("SUCCESS", job.get("Status"));
        assertEquals(6, errors(job).size());
        assertEquals(6, job.get("Results", Document.class).get("MetricsFailedCount"));
        final Document testRun = host.only("PSRTestRun");
        assertNull(metric(testRun, "HEAP_USED", "GEN", "STANDARD_DEVIATION"));
        assertEquals(2020.125, metric(testRun, "HEAP_USED", "API", "AVERAGE"));
    }

    @Test
    void performanceMetricsNeedEveryServerId() throws IOException {
        final HostFixture host = metricsJobOn("TESTS_COMPLETED", "V2_PSR_PERFORMANCE_METRICS");
        // A missing GEN server id fails the whole job with PSR-104 instead of failing metric by
        // metric.
        host.edit(state -> state.getList("PSRStackInstance", Document.class).get(0).remove("PSRSDGenServerId"));

        host.host("run");

        final Document job = host.job("V2_PSR_PERFORMANCE_METRICS");
        assertEquals("FAILED", job.get("Status"));
        assertTrue(errors(job).get(0).getString("ExceptionMessage").startsWith("PSR-104 Stack instance perf01"));
        assertEquals("ERROR", host.only("PSRTestRun").get("PSRTRStatus"));
    }
}
