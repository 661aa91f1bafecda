/*
 * Fetches raw per-server samples for one metric from a stack instance's REST endpoint and reduces
 * a list of samples to a single statistic. getRawValues returns a BSON Document that callers treat
 * as a map from server id to a list of values. getMetricValue then picks an average, a standard
 * deviation or a 95th percentile according to the metric type. Any failure in either step is
 * rethrown as PerformanceMetricRuntimeException with its own error code.
 */
package net.sysaza.psr.performancemetrics;

import io.restassured.RestAssured;
import io.restassured.response.Response;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collection;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.psr.appdynamicsmetrics.AppDMetricName;
import net.sysaza.psr.appdynamicsmetrics.AppDMetricType;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.bson.Document;

public class PerformanceMetricUtils {

    public static final String PSR_STACK_INSTANCE_NAME = "PSRStackInstanceName";
    public static final String SERVER_ID = "ServerId";
    public static final String REQUESTED_METRIC = "RequestedMetric";
    public static final String METRIC_VALUE = "MetricValue";
    public static final String API_SERVER_ID = "ApiServerId";
    public static final String API_INST_COUNT = "ApiInstanceCount";
    public static final String AUTH_SERVER_ID = "AuthServerId";
    public static final String AUTH_INST_COUNT = "AuthInstanceCount";
    public static final String GEN_SERVER_ID = "GenServerId";
    public static final String GEN_INST_COUNT = "GenInstanceCount";
    /**
     * RestAssured fills the two brace placeholders from the pathParam calls in getRawValues, so
     * the placeholder names must match the constants.
     */
    public static final String PERFORMANCE_METRIC_PATH = "/v2/PerformanceMetrics/{" + PSR_STACK_INSTANCE_NAME + "}/{" + REQUESTED_METRIC + "}";

    private PerformanceMetricUtils() {
        // Should never be called
    }

    public static Document getRawValues(NwContext nwCtx, AppDMetricName requestedMetric, String stackInstanceName, String apiServerUrl) {
        int responseCode;
        Document response;

        try {
            Response restResponse =
                    RestAssured
                            .given()
                            .header("Authorization", "Bearer " + nwCtx.getToken())
                            .pathParam(PSR_STACK_INSTANCE_NAME, stackInstanceName)
                            .pathParam(REQUESTED_METRIC, requestedMetric.name())
                            .when()
                            .get(apiServerUrl + PERFORMANCE_METRIC_PATH)
                            .then()
                            .extract()
                            .response();
            responseCode = restResponse.getStatusCode();
            // The body is parsed as JSON inside the try, so a body that is not valid JSON also
            // surfaces as GET_REQUEST_FAILED.
            response = Document.parse(restResponse.asString());
        } catch (Exception e) {
            throw new PerformanceMetricRuntimeException(e, PerformanceMetricRuntimeException.ErrorCode.GET_REQUEST_FAILED);
        }

        // The status check sits outside the try; inside it, the catch would rewrap
        // GET_RESPONSE_NOT_200 as GET_REQUEST_FAILED.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new PerformanceMetricRuntimeException(PerformanceMetricRuntimeException.ErrorCode.GET_RESPONSE_NOT_200, Integer.toString(responseCode));
        } else {
            // Returns the sub-document keyed by the metric name. The result is null if the key is
            // absent, and the cast fails if the value is not a document.
            return (Document) response.get(requestedMetric.name());
        }
    }

    public static double getMetricValue(AppDMetricType type, Collection<Double> valueList) {
        try {
            double metricValue;
            // Copies the samples into a new array, so the in-place sort in the helpers never
            // touches the caller's collection. A null collection throws here and is reported as
            // CALCULATE_METRIC_ERROR.
            double[] valueArr = valueList.stream().mapToDouble(Double::doubleValue).toArray();

            switch (type) {
                case AVERAGE -> metricValue = PerformanceMetricUtils.calculateAverage(valueArr);
                case STANDARD_DEVIATION -> metricValue = PerformanceMetricUtils.calculateStandardDeviation(valueArr);
                case NINETY_FIFTH_PERCENTILE -> metricValue = PerformanceMetricUtils.calculate95thPercentile(valueArr);
                // This throw is caught below and reported like any other calculation failure, with
                // the type and the list text as arguments.
                default -> throw new IncompatibleClassChangeError();
            }

            return metricValue;
        } catch (Exception ex) {
            throw new PerformanceMetricRuntimeException(PerformanceMetricRuntimeException.ErrorCode.CALCULATE_METRIC_ERROR, type.toString(), String.valueOf(valueList));
        }

    }

    public static double calculateStandardDeviation(double[] values) {
        Arrays.sort(values);
        // DescriptiveStatistics gives the sample standard deviation (n-1 divisor). For {2, 4} that
        // is sqrt(2), about 1.414. One value gives 0 and an empty array gives NaN.
        return new DescriptiveStatistics(values).getStandardDeviation();
    }

    public static double calculate95thPercentile(double[] values) {
        Arrays.sort(values);
        // The default Commons Math estimate places the 95th percentile at position 0.95*(n+1).
        // With 19 or fewer values this is at least n, so the maximum is returned. With 20 values
        // it interpolates 95% of the way from the 19th value to the 20th.
        return new DescriptiveStatistics(values).getPercentile(95);
    }

    public static double calculateAverage(double[] values) {
        double sum = 0.0;
        for(double value : values){
            sum += value;
        }
        // An empty array gives 0.0/0, which is NaN rather than an exception.
        return sum/values.length;
    }
}
