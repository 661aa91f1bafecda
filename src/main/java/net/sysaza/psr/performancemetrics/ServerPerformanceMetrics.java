/*
 * Accumulates sample values per metric name in an EnumMap. The constructor gives every name from
 * getNonAppDMetricNames an empty list, so the getters and clear work for those names straight
 * away. Any other name gets a list only after its first addMetricValue.
 */
package net.sysaza.psr.performancemetrics;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.sysaza.psr.appdynamicsmetrics.AppDMetricName;

public class ServerPerformanceMetrics {

    Map<AppDMetricName, List<Double>> metricValues = new EnumMap<>(AppDMetricName.class);

    public ServerPerformanceMetrics(){
        for(AppDMetricName metricName : AppDMetricName.getNonAppDMetricNames()) {
            metricValues.put(metricName, new ArrayList<>());
        }
    }

    public void addMetricValue(AppDMetricName metric, double value){
        if(metricValues.containsKey(metric)){
            metricValues.get(metric).add(value);
        } else {
            metricValues.put(metric, new ArrayList<>(List.of(value)));
        }
    }

    public List<Double> getMetricValues(AppDMetricName metric){
        // Returns the live stored list, so changes made by the caller change this object. A name
        // that was never added returns null.
        return metricValues.get(metric);
    }

    public int getMetricCount(AppDMetricName metric){
        // Throws NullPointerException for a name that was neither pre-seeded nor added;
        // clearMetricValues behaves the same.
        return metricValues.get(metric).size();
    }

    public void clearMetricValues (AppDMetricName requestedMetric) {
        metricValues.get(requestedMetric).clear();
    }
}
