// Stand-in for the host platform's RunManager: the run configurations of a project (here: its naming helpers).
package com.intellij.execution;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;
import java.util.ArrayList;
import java.util.List;

@com.intellij.openapi.components.Service(com.intellij.openapi.components.Service.Level.PROJECT)
public class RunManager {
  private static final Pattern NUMBERED = Pattern.compile("(.*?)\\s*\\((\\d+)\\)");

  /** The name as it is when no existing name has it, else the name with the first free " (n)" from 1. */
  public static @NotNull String suggestUniqueName(@NotNull String str, @NotNull Collection<String> currentNames) {
    if (!currentNames.contains(str)) return str;
    String base = extractBaseName(str);
    for (int i = 1; ; i++) {
      String candidate = base + " (" + i + ")";
      if (!currentNames.contains(candidate)) return candidate;
    }
  }

  /** The name without a trailing " (n)". */
  public static @NotNull String extractBaseName(@NotNull String uniqueName) {
    Matcher matcher = NUMBERED.matcher(uniqueName);
    return matcher.matches() ? matcher.group(1) : uniqueName;
  }

  private final List<RunnerAndConfigurationSettings> allSettings = new ArrayList<>();
  private @Nullable RunnerAndConfigurationSettings selected;
  private @Nullable Project myProject;

  public static @NotNull RunManager getInstance(@NotNull Project project) {
    RunManager manager = project.getService(com.intellij.execution.impl.RunManagerImpl.class);
    if (manager.myProject == null) manager.myProject = project;
    return manager;
  }

  /** A configuration of the factory's type, made from its template in the manager's project, under that name. */
  public @NotNull RunnerAndConfigurationSettings createConfiguration(@NotNull String name,
                                                                    @NotNull com.intellij.execution.configurations.ConfigurationFactory factory) {
    if (myProject == null) throw new IllegalStateException("The run manager belongs to no project");
    com.intellij.execution.configurations.RunConfiguration configuration = factory.createTemplateConfiguration(myProject);
    configuration.setName(name);
    return createConfiguration(configuration, factory);
  }
  /** A configuration of the registered type of that class, made by its first factory, under that name. */
  public @NotNull RunnerAndConfigurationSettings createConfiguration(@NotNull String name,
                                                                    @NotNull Class<? extends com.intellij.execution.configurations.ConfigurationType> typeClass) {
    return createConfiguration(name, com.intellij.execution.configurations.ConfigurationTypeUtil.findConfigurationType(typeClass).getConfigurationFactories()[0]);
  }

  public @NotNull List<RunnerAndConfigurationSettings> getAllSettings() {
    return allSettings;
  }
  /** Synchronized with {@link #findConfigurationByName}: a configuration is found once its listeners were told of it. */
  public synchronized void addConfiguration(@NotNull RunnerAndConfigurationSettings settings) {
    if (allSettings.contains(settings)) return;
    allSettings.add(settings);
    if (myProject != null) myProject.getMessageBus().syncPublisher(RunManagerListener.TOPIC).runConfigurationAdded(settings);
  }
  /** Makes a temporary configuration a kept one. */
  public void makeStable(@NotNull RunnerAndConfigurationSettings settings) {
    settings.setTemporary(false);
    addConfiguration(settings);
  }
  public @Nullable RunnerAndConfigurationSettings getSelectedConfiguration() {
    return selected;
  }
  public void setSelectedConfiguration(@Nullable RunnerAndConfigurationSettings settings) {
    selected = settings;
    if (myProject != null) ExecutionTargetManager.update(myProject);
    if (myProject != null) myProject.getMessageBus().syncPublisher(RunManagerListener.TOPIC).runConfigurationSelected(settings);
  }
  public @NotNull List<com.intellij.execution.configurations.RunConfiguration> getAllConfigurationsList() {
    List<com.intellij.execution.configurations.RunConfiguration> result = new ArrayList<>();
    for (RunnerAndConfigurationSettings settings : allSettings) result.add(settings.getConfiguration());
    return result;
  }
  public @NotNull RunnerAndConfigurationSettings createConfiguration(@NotNull com.intellij.execution.configurations.RunConfiguration configuration,
                                                                    @NotNull com.intellij.execution.configurations.ConfigurationFactory factory) {
    return new RunnerAndConfigurationSettings() {
      private boolean myTemporary;

      @Override
      public boolean isTemporary() {
        return myTemporary;
      }

      @Override
      public void setTemporary(boolean temporary) {
        myTemporary = temporary;
      }

      @Override
      public @NotNull com.intellij.execution.configurations.RunConfiguration getConfiguration() {
        return configuration;
      }

      @Override
      public @NotNull String getName() {
        return configuration.getName();
      }

      @Override
      public com.intellij.execution.configurations.ConfigurationType getType() {
        return factory.getType();
      }

      @Override
      public com.intellij.execution.configurations.ConfigurationFactory getFactory() {
        return factory;
      }
    };
  }
  public void removeConfiguration(@Nullable RunnerAndConfigurationSettings settings) {
    allSettings.remove(settings);
    if (selected == settings) selected = null;
  }

  /** The settings whose configuration is of that type. */
  public @NotNull List<RunnerAndConfigurationSettings> getConfigurationSettingsList(@NotNull com.intellij.execution.configurations.ConfigurationType type) {
    List<RunnerAndConfigurationSettings> result = new ArrayList<>();
    for (RunnerAndConfigurationSettings each : allSettings) {
      if (type.equals(each.getType())) result.add(each);
    }
    return result;
  }

  /** The configurations of that type (compared by the type's id). */
  public @NotNull List<com.intellij.execution.configurations.RunConfiguration> getConfigurationsList(@NotNull com.intellij.execution.configurations.ConfigurationType type) {
    List<com.intellij.execution.configurations.RunConfiguration> result = new ArrayList<>();
    for (RunnerAndConfigurationSettings each : allSettings) {
      if (each.getType() != null && type.getId().equals(each.getType().getId())) result.add(each.getConfiguration());
    }
    return result;
  }

  /** Renames the settings when another configuration of the manager has their name. */
  public void setUniqueNameIfNeeded(@NotNull RunnerAndConfigurationSettings settings) {
    List<String> names = new ArrayList<>();
    for (RunnerAndConfigurationSettings each : allSettings) {
      if (each != settings) names.add(each.getName());
    }
    if (names.contains(settings.getName())) settings.setName(suggestUniqueName(settings.getName(), names));
  }

  /** The settings of the configuration with the name; null when none has it. */
  public synchronized @Nullable RunnerAndConfigurationSettings findConfigurationByName(@Nullable String name) {
    for (RunnerAndConfigurationSettings settings : getAllSettings()) {
      if (settings.getName().equals(name)) return settings;
    }
    return null;
  }
}
