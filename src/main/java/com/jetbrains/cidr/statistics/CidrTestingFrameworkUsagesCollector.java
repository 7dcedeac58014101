/*
 * Counts the project's run configurations per testing framework id and reports each count as a
 * usage statistics counter. getMetrics walks every run configuration, uses getFrameworkId to keep
 * only those implementing CidrRunConfigurationWithFrameworkInfo, tallies their ids in a map, and
 * then emits one counter event per distinct id.
 */
package com.jetbrains.cidr.statistics;

import com.intellij.execution.RunManager;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.beans.MetricEventFactoryKt;
import com.intellij.internal.statistic.eventLog.FeatureUsageData;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.execution.CidrRunConfigurationWithFrameworkInfo;

import gnu.trove.TObjectIntHashMap;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CidrTestingFrameworkUsagesCollector extends ProjectUsagesCollector {

  public static final String GROUP_ID = "cidr.testingFrameworks";

  @Override
  protected boolean requiresReadAccess() {
    return true;
  }

  @NotNull
  @Override
  public Set<MetricEvent> getMetrics(@NotNull Project project) {
    TObjectIntHashMap<String> data = new TObjectIntHashMap<>();
    final List<RunConfiguration> configurationsList = RunManager.getInstance(project).getAllConfigurationsList();
    for (RunConfiguration runConfiguration : configurationsList) {
      // Lets a cancelled statistics run stop between configurations instead of finishing the whole
      // list.
      ProgressManager.checkCanceled();
      final String name = getFrameworkId(runConfiguration);
      // Configurations without framework info, or whose framework id is null, are not counted.
      if (name == null) continue;

      // Trove's increment only changes keys already present, so a new id is seeded with 0 first.
      // For example, two configurations with the same id go 0, 1, 2.
      if (!data.containsKey(name)) {
        data.put(name, 0);
      }
      data.increment(name);
    }

    // keys() returns Object[], hence the cast. With no matching configurations the set is empty.
    return ContainerUtil.map2Set(data.keys(), it -> {
      final String key = (String)it;
      final FeatureUsageData eventData = new FeatureUsageData().addData("framework_id", key);
      return MetricEventFactoryKt.newCounterMetric("test.run.configuration", data.get(key), eventData);
    });
  }

  /**
   * Null for every configuration that does not implement the framework-info interface.
   */
  @Nullable
  public static String getFrameworkId(@NotNull RunConfiguration runConfiguration) {
    if (runConfiguration instanceof CidrRunConfigurationWithFrameworkInfo) {
      return ((CidrRunConfigurationWithFrameworkInfo) runConfiguration).getFrameworkId();
    }
    return null;
  }

  @NotNull
  @Override
  public String getGroupId() {
    return GROUP_ID;
  }

  @Override
  public int getVersion() {
    return 2;
  }
}
