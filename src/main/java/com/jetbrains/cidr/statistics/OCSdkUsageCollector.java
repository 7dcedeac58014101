/*
 * Reports the base SDK each resolve configuration builds against, as usage metrics. Inside one
 * read action it walks all configurations. For each configuration with Xcode build settings and a
 * base SDK, it adds an "sdk" metric carrying the platform name and the SDK version string.
 */
package com.jetbrains.cidr.statistics;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.beans.MetricEventFactoryKt;
import com.intellij.internal.statistic.eventLog.FeatureUsageData;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCWorkspace;
import com.jetbrains.cidr.xcode.frameworks.AppleSdk;
import com.jetbrains.cidr.xcode.model.XCBuildSettings;
import com.jetbrains.cidr.xcode.model.XcodeMetaData;

import gnu.trove.THashSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class OCSdkUsageCollector extends ProjectUsagesCollector {

  @NotNull
  @Override
  public Set<MetricEvent> getMetrics(@NotNull Project project) {
    final Set<MetricEvent> sdks = new THashSet<>();
    ReadAction.run(() -> {
      for (OCResolveConfiguration eachConfig : OCWorkspace.getInstance(project).getConfigurations()) {
        final XCBuildSettings buildSettings = XcodeMetaData.getBuildSettings(eachConfig);
        // A configuration is skipped when it has no build settings or when those settings name no
        // base SDK.
        final AppleSdk sdk = buildSettings != null ? buildSettings.getBaseSdk() : null;
        if (sdk != null) {
          // The name comes from the base platform's type, so it is the type name rather than the
          // SDK's own platform object.
          final String name = sdk.getPlatform().getBasePlatform().getType().getPlatformName();
          final FeatureUsageData data = new FeatureUsageData();
          data.addVersionByString(sdk.getVersionString());
          data.addData("sdk", name);
          // Entries with the same name and version go into the same set, once per configuration
          // that has them.
          sdks.add(MetricEventFactoryKt.newMetric("sdk", data));
        }
      }
    });
    return sdks;
  }

  @Override
  public int getVersion() {
    return 3;
  }

  @NotNull
  @Override
  public String getGroupId() {
    return "appcode.SDK";
  }
}
