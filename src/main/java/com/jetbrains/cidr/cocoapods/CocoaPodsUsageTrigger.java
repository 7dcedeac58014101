package com.jetbrains.cidr.cocoapods;

import com.intellij.internal.statistic.service.fus.collectors.FUCounterUsageLogger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Records the use of a CocoaPods feature in the "cocoapods" group of the usage counter log.
 */
public final class CocoaPodsUsageTrigger {
  private CocoaPodsUsageTrigger() {
  }

  public static void trigger(@NonNls @NotNull String feature) {
    FUCounterUsageLogger.getInstance().logEvent("cocoapods", feature);
  }
}
