/*
 * Checks the rules the test-run chain relies on, each test building its input directly and
 * asserting the values read back. A PSRTestRun is read from a BSON document and written back
 * through NwDataUtils, and its errors and data generator timeout are checked.
 * PerformanceMetricUtils is checked against worked statistics. ServerPerformanceMetrics is checked
 * for keeping one list of values per non-AppD metric, with clearing affecting only the named
 * metric.
 */
package net.sysaza.psr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Duration;
import java.util.List;

import net.sysaza.batch.FrameworkBatchJobError;
import net.sysaza.psr.appdynamicsmetrics.AppDMetricName;
import net.sysaza.psr.appdynamicsmetrics.AppDMetricType;
import net.sysaza.psr.performancemetrics.PerformanceMetricUtils;
import net.sysaza.psr.performancemetrics.ServerPerformanceMetrics;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * The rules the test-run chain rests on.
 */
class TestRunRulesTest {

    @Test
    void testRunErrorsAreStoredAndReadBackByTheirType() throws NwSysDataUtilsException {
        // Each error document's single key selects the error class it is read back as, so the
        // three keys map in order to the three classes asserted below.
        final List<Document> errors = List.of(new Document("PSRSIExceptionMessage", "stack"),
            new Document("PSRDataGenExceptionMessage", "data"), new Document("FrameworkExceptionMessage", "framework"));
        // The fourth entry has a key no error type uses, and the assertions expect it to be left
        // out of getErrors.
        final PSRTestRun testRun = NwDataUtils.documentToObject(PSRTestRun.class, new Document("PSRTRName", "Nightly1")
            .append("PSRTRError", List.of(errors.get(0), errors.get(1), errors.get(2), new Document("Other", "dropped"))));

        assertEquals(List.of(PSRStackInstanceError.class, PSRDataGenJobError.class, FrameworkBatchJobError.class),
            testRun.getErrors().stream().map(Object::getClass).toList());
        assertEquals(List.of("stack", "data", "framework"), testRun.getErrors().stream().map(e -> e.getMessage()).toList());
        // Writing the run back gives exactly the three recognised documents, so the unrecognised
        // entry does not survive the round trip.
        assertEquals(errors, NwDataUtils.objectToDocument(testRun).get("PSRTRError"));
    }

    @Test
    void theDataGeneratorTimeoutIsInMillisecondsAndDefaultsToFifteenMinutes() throws NwSysDataUtilsException {
        assertEquals(Duration.ofMinutes(15), NwDataUtils.documentToObject(PSRTestRun.class, new Document())
            .getDataGeneratorTimeout());
        // The timeout is stored as a string of milliseconds: 600000 ms is 600 s, which is 10
        // minutes.
        assertEquals(Duration.ofMinutes(10), NwDataUtils.documentToObject(PSRTestRun.class,
            new Document("PSRTDDataGeneratorTimeout", "600000")).getDataGeneratorTimeout());
    }

    @Test
    void metricStatisticsAreTheAverageSampleStandardDeviationAndNinetyFifthPercentile() {
        // Mean is 40 / 8 = 5; the squared deviations 9+1+1+1+0+0+4+16 sum to 32, divided by n - 1
        // = 7 for the sample deviation.
        final List<Double> values = List.of(2.0, 4.0, 4.0, 4.0, 5.0, 5.0, 7.0, 9.0);
        assertEquals(5.0, PerformanceMetricUtils.getMetricValue(AppDMetricType.AVERAGE, values));
        assertEquals(Math.sqrt(32.0 / 7), PerformanceMetricUtils.getMetricValue(AppDMetricType.STANDARD_DEVIATION, values),
            1e-12);
        final List<Double> oneToTwenty = List.of(1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0, 10.0, 11.0, 12.0, 13.0, 14.0,
            15.0, 16.0, 17.0, 18.0, 19.0, 20.0);
        // The expected value matches rank p·(n+1) with interpolation: 0.95·21 = 19.95 lies between
        // the 19th and 20th values, 19 and 20.
        assertEquals(19.95, PerformanceMetricUtils.getMetricValue(AppDMetricType.NINETY_FIFTH_PERCENTILE, oneToTwenty),
            1e-12);
        // With eight values the rank 0.95·9 = 8.55 falls past the last value, and the expected
        // result is the largest value, 9.0.
        assertEquals(9.0, PerformanceMetricUtils.getMetricValue(AppDMetricType.NINETY_FIFTH_PERCENTILE, values));
    }

    @Test
    void serverPerformanceMetricsGatherValuesPerNonAppDMetric() {
        final ServerPerformanceMetrics metrics = new ServerPerformanceMetrics();
        // Every non-AppD metric starts with no values.
        for (AppDMetricName name : AppDMetricName.getNonAppDMetricNames()) {
            assertEquals(0, metrics.getMetricCount(name));
        }
        metrics.addMetricValue(AppDMetricName.CPU_UTILIZATION, 41.5);
        metrics.addMetricValue(AppDMetricName.CPU_UTILIZATION, 55.0);
        metrics.addMetricValue(AppDMetricName.AVERAGE_RESPONSE_TIME, 120.0);

        assertEquals(List.of(41.5, 55.0), metrics.getMetricValues(AppDMetricName.CPU_UTILIZATION));
        assertEquals(List.of(120.0), metrics.getMetricValues(AppDMetricName.AVERAGE_RESPONSE_TIME));
        // Clearing one metric leaves the values of the others in place.
        metrics.clearMetricValues(AppDMetricName.CPU_UTILIZATION);
        assertEquals(0, metrics.getMetricCount(AppDMetricName.CPU_UTILIZATION));
        assertEquals(1, metrics.getMetricCount(AppDMetricName.AVERAGE_RESPONSE_TIME));
    }
}
