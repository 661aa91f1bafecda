/*
 * Calls the AppDynamics controller's REST API through RestAssured. It can delete an application's
 * automatic transaction detection rules, poll until metric values appear in a time window, and
 * reduce one metric path's values to a single statistic through PerformanceMetricUtils. Each call
 * reads the controller URL from a system property at call time. A failed request becomes
 * REQUEST_FAILED and an unexpected status becomes RESPONSE_NOT_SUCCESSFUL, both carrying the
 * application name.
 */
package net.sysaza.psr.appdynamicsmetrics;

import io.restassured.RestAssured;
import io.restassured.response.Response;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.sysaza.psr.performancemetrics.PerformanceMetricUtils;
import net.sysaza.utilities.NwServerLogger;

import org.bson.Document;

/**
 * REST calls to the AppDynamics controller named by the setting appdynamics.controller.url.
 */
public class AppDynamicsUtils {

    public static final String CONTROLLER_URL_SETTING = "appdynamics.controller.url";
    private static final String APPLICATION = "Application";
    /**
     * {Application} is a RestAssured path parameter; pathParam(APPLICATION, appName) fills it in,
     * so callers pass the raw application name.
     */
    private static final String METRIC_DATA_PATH = "/rest/applications/{" + APPLICATION + "}/metric-data";
    private static final String DETECTION_RULES_PATH =
            "/rest/applications/{" + APPLICATION + "}/transactiondetection/auto";
    /**
     * Values are awaited until the window's end is this far past; then the wait gives up.
     */
    private static final long PUBLISH_TIMEOUT_MILLIS = 5 * 60 * 1000;
    /**
     * With the five-minute timeout this allows about thirty more polls once toMillis has passed.
     */
    private static final long POLL_INTERVAL_MILLIS = 10 * 1000;

    private AppDynamicsUtils() {
        // Should never be called
    }

    public static void clearOutAppDAutomaticTransactionDetectionRulesForApp(String appName) {
        int responseCode;
        try {
            responseCode = RestAssured
                    .given()
                    .pathParam(APPLICATION, appName)
                    .when()
                    .delete(controllerUrl() + DETECTION_RULES_PATH)
                    .getStatusCode();
        } catch (Exception e) {
            // controllerUrl() runs inside this try, so an unset URL setting also ends up here as
            // REQUEST_FAILED, with the NullPointerException as the cause.
            throw new AppDRuntimeException(e, AppDRuntimeException.ErrorCode.REQUEST_FAILED, appName);
        }
        // Integer division accepts any 2xx status: 204 / 100 = 2 passes, while 404 / 100 = 4
        // throws.
        if (responseCode / 100 != 2) {
            throw new AppDRuntimeException(AppDRuntimeException.ErrorCode.RESPONSE_NOT_SUCCESSFUL, responseCode, appName);
        }
    }

    /**
     * Polls every path until each has a value between fromMillis and toMillis. Gives up, leaving
     * the paths without values to fail on their own, once toMillis is PUBLISH_TIMEOUT_MILLIS past.
     */
    public static void waitForMetricValuesToBePublished(String appName, List<String> metricPaths, long fromMillis,
                                                        long toMillis) {
        // The LinkedHashSet drops duplicate paths, so each path is queried once per round, and it
        // keeps the caller's order for the warning.
        Set<String> pendingPaths = new LinkedHashSet<>(metricPaths);
        while (true) {
            // Every round queries each path that is still pending, and a path leaves the set once
            // it returns any value. A failing request throws out of the whole wait.
            pendingPaths.removeIf(path -> !getMetricValues(appName, path, fromMillis, toMillis).isEmpty());
            // The deadline counts from toMillis, not from the start of the wait. If toMillis is
            // 10:00 and the wait begins at 10:07, it polls once and stops.
            if (pendingPaths.isEmpty() || System.currentTimeMillis() > toMillis + PUBLISH_TIMEOUT_MILLIS) {
                break;
            }
            try {
                Thread.sleep(POLL_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see it, then stops waiting; the
                // paths still pending are logged below.
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (!pendingPaths.isEmpty()) {
            // Paths that timed out only produce this warning here; they fail later with
            // NO_METRIC_VALUES when getMetricValue asks for them.
            NwServerLogger.warning(() -> "No AppDynamics values were published for " + pendingPaths, null);
        }
    }

    /**
     * The type's value computed from the path's values between startMillis and endMillis. Throws
     * NO_METRIC_VALUES when there are none.
     */
    public static double getMetricValue(String appName, String metricPath, long startMillis, long endMillis,
                                        AppDMetricType type) {
        List<Double> values = getMetricValues(appName, metricPath, startMillis, endMillis);
        if (values.isEmpty()) {
            throw new AppDRuntimeException(AppDRuntimeException.ErrorCode.NO_METRIC_VALUES, metricPath, startMillis,
                    endMillis);
        }
        // Values reach PerformanceMetricUtils in the order the controller listed them, metric by
        // metric.
        return PerformanceMetricUtils.getMetricValue(type, values);
    }

    /**
     * The controller answers a JSON array of metrics, each with metricValues of startTimeInMillis
     * and value.
     */
    private static List<Double> getMetricValues(String appName, String metricPath, long startMillis, long endMillis) {
        int responseCode;
        List<Double> values = new ArrayList<>();
        try {
            Response response = RestAssured
                    .given()
                    .pathParam(APPLICATION, appName)
                    .queryParam("metric-path", metricPath)
                    .queryParam("time-range-type", "BETWEEN_TIMES")
                    .queryParam("start-time", startMillis)
                    .queryParam("end-time", endMillis)
                    .queryParam("rollup", false)
                    .queryParam("output", "JSON")
                    .when()
                    .get(controllerUrl() + METRIC_DATA_PATH);
            // Any status other than 200 leaves values empty and is reported after the try, so this
            // check, unlike the delete, rejects other 2xx codes.
            responseCode = response.getStatusCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The controller answers with a bare JSON array, while Document.parse needs an
                // object, so the body is wrapped as the value of a "metrics" key.
                for (Document metric : Document.parse("{\"metrics\": " + response.asString() + "}")
                        .getList("metrics", Document.class)) {
                    for (Document point : metric.getList("metricValues", Document.class)) {
                        // Reading as Number accepts both int and long JSON numbers. A point is
                        // kept only if its start lies within the window, both ends included.
                        long time = point.get("startTimeInMillis", Number.class).longValue();
                        if (time >= startMillis && time <= endMillis) {
                            values.add(point.get("value", Number.class).doubleValue());
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new AppDRuntimeException(e, AppDRuntimeException.ErrorCode.REQUEST_FAILED, appName);
        }
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new AppDRuntimeException(AppDRuntimeException.ErrorCode.RESPONSE_NOT_SUCCESSFUL, responseCode, appName);
        }
        return values;
    }

    private static String controllerUrl() {
        // A missing setting fails fast with a message naming the property, rather than sending a
        // request to a URL that starts with "null".
        return Objects.requireNonNull(System.getProperty(CONTROLLER_URL_SETTING),
                "The setting " + CONTROLLER_URL_SETTING + " is not set");
    }
}
