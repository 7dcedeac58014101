// Stand-in for the host platform's RunManager: the run configurations of a project and the selected one.
package com.intellij.execution;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

@Service(Service.Level.PROJECT)
public class RunManager {
  private final List<RunnerAndConfigurationSettings> allSettings = new ArrayList<>();
  private @Nullable RunnerAndConfigurationSettings selected;

  public static @NotNull RunManager getInstance(@NotNull Project project) {
    return project.getService(RunManager.class);
  }

  public @NotNull List<RunnerAndConfigurationSettings> getAllSettings() {
    return allSettings;
  }

  public void addConfiguration(@NotNull RunnerAndConfigurationSettings settings) {
    if (!allSettings.contains(settings)) allSettings.add(settings);
  }

  public @Nullable RunnerAndConfigurationSettings getSelectedConfiguration() {
    return selected;
  }

  public void setSelectedConfiguration(@Nullable RunnerAndConfigurationSettings settings) {
    selected = settings;
  }

  public @NotNull List<com.intellij.execution.configurations.RunConfiguration> getAllConfigurationsList() {
    List<com.intellij.execution.configurations.RunConfiguration> result = new ArrayList<>();
    for (RunnerAndConfigurationSettings settings : allSettings) result.add(settings.getConfiguration());
    return result;
  }
}
