/*
 * Records usage-statistics events under the "oc" group through the IDE's feature usage counter
 * logger, optionally with extra event data.
 */
package com.jetbrains.cidr.lang;

import com.intellij.internal.statistic.eventLog.FeatureUsageData;
import com.intellij.internal.statistic.service.fus.collectors.FUCounterUsageLogger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class OCUsageTriggerCollector {

  public static void logEvent(@NonNls @NotNull String eventId) {
    FUCounterUsageLogger.getInstance().logEvent("oc", eventId);
  }

  public static void logEvent(@NonNls @NotNull String eventId, @NotNull FeatureUsageData data) {
    FUCounterUsageLogger.getInstance().logEvent("oc", eventId, data);
  }

  public static void logApplyFormatterSettings(@NonNls @NotNull String codeStyleId) {
    // Logs the fixed event id "apply.formatter.settings" with the chosen code style id stored in
    // the "code_style" field.
    FUCounterUsageLogger.getInstance().logEvent("oc", "apply.formatter.settings", new FeatureUsageData().addData("code_style", codeStyleId));
  }
}
