/*
 * One AppDynamics metric for a test run, stored in its own table: metric name, type and tier, a
 * numeric value, the test run and test definition names, and a path. Apart from the value, fields
 * are set only through the nested Builder, whose setters write straight into one metric instance
 * that build hands back. PSRTestRun keeps a list of these as a subtable.
 */
package net.sysaza.psr;

import java.io.Serializable;

import net.sysaza.psr.appdynamicsmetrics.AppDMetricName;
import net.sysaza.psr.appdynamicsmetrics.AppDMetricTier;
import net.sysaza.psr.appdynamicsmetrics.AppDMetricType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * The table name is a constant in this class so the annotation can refer to it.
 */
@NwDataEnabled(table = PSRTestRunAppDynamicsMetric.PSR_TEST_RUN_APP_D_METRIC_TABLE_NAME)
public class PSRTestRunAppDynamicsMetric implements Serializable
{
   static final String PSR_TEST_RUN_APP_D_METRIC_TABLE_NAME = "PSRTRAppDMetrics";
   static final String APPD_METRIC_PREFIX = "PSRTRAppDMetric";

   @NwDataField(key = APPD_METRIC_PREFIX + "Name", type = NwDataFieldType.TEXT)
   private AppDMetricName appDMetricName;
   @NwDataField(key = APPD_METRIC_PREFIX + "Type", type = NwDataFieldType.TEXT)
   private AppDMetricType appDMetricType;
   @NwDataField(key = APPD_METRIC_PREFIX + "Tier", type = NwDataFieldType.TEXT)
   private AppDMetricTier appDMetricTier;
   /**
    * A boxed Double, so the value can be null; setAppDMetricValue allows changing it after the
    * metric is built.
    */
   @NwDataField(key = APPD_METRIC_PREFIX + "Value", type = NwDataFieldType.NUMBER)
   private Double appDMetricValue;
   @NwDataField(key = APPD_METRIC_PREFIX + "TRName", type = NwDataFieldType.TEXT)
   private String appDMetricTRName;
   @NwDataField(key = APPD_METRIC_PREFIX + "TDName", type = NwDataFieldType.TEXT)
   private String appDMetricTDName;
   @NwDataField(key = APPD_METRIC_PREFIX + "Path", type = NwDataFieldType.TEXT)
   private String appDMetricPath;

   public AppDMetricName getAppDMetricName()
   {
      return appDMetricName;
   }

   public AppDMetricType getAppDMetricType()
   {
      return appDMetricType;
   }

   public AppDMetricTier getAppDMetricTier()
   {
      return appDMetricTier;
   }

   public Double getAppDMetricValue()
   {
      return appDMetricValue;
   }

   public String getAppDMetricTRName()
   {
      return appDMetricTRName;
   }

   public String getAppDMetricTDName()
   {
      return appDMetricTDName;
   }

   public String getAppDMetricPath()
   {
      return appDMetricPath;
   }

   public void setAppDMetricValue(Double value)
   {
      appDMetricValue = value;
   }


   public static class Builder
   {
      /**
       * The instance initializer creates exactly one metric per builder.
       */
      private final PSRTestRunAppDynamicsMetric metric;

      {
         metric = new PSRTestRunAppDynamicsMetric();
      }

      /**
       * Each setter writes into the shared metric and returns the builder for chaining; fields
       * never set stay null.
       */
      public Builder setAppDMetricName(final AppDMetricName appDMetricName)
      {
         metric.appDMetricName = appDMetricName;
         return this;
      }

      public  Builder setAppDMetricType(final AppDMetricType appDMetricType)
      {
         metric.appDMetricType = appDMetricType;
         return this;
      }

      public  Builder setAppDMetricTier(final AppDMetricTier appDMetricTier)
      {
         metric.appDMetricTier = appDMetricTier;
         return this;
      }

      public  Builder setAppDMetricValue(final Double appDMetricValue)
      {
         metric.appDMetricValue = appDMetricValue;
         return this;
      }

      public Builder setAppDMetricTRName(final String appDMetricTRName)
      {
         metric.appDMetricTRName = appDMetricTRName;
         return this;
      }

      public  Builder setAppDMetricTDName(final String appDMetricTDName)
      {
         metric.appDMetricTDName = appDMetricTDName;
         return this;
      }

      public  Builder setAppDMetricPath(final String appDMetricPath)
      {
         metric.appDMetricPath = appDMetricPath;
         return this;
      }

      public PSRTestRunAppDynamicsMetric build()
      {
         // Returns the same object each time rather than a copy, so setters called after build
         // still change an already returned metric.
         return metric;
      }
   }
}
