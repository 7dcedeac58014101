package com.jetbrains.cidr.cpp.execution;

import com.intellij.execution.ExecutionTarget;
import com.intellij.execution.ExecutionTargetManager;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.jetbrains.cidr.cpp.cmake.CMakeSettings;
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration;
import com.jetbrains.cidr.cpp.cmake.model.CMakeTarget;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace;
import com.jetbrains.cidr.execution.BuildTargetAndConfigurationData;
import com.jetbrains.cidr.execution.CidrCommandLineState;
import com.jetbrains.cidr.execution.CidrExecutableDataHolder;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCWorkspace;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.List;

/**
 * A run configuration of a CMake project: builds one target of the CMake model (or all of them)
 * in the configuration a profile generated, then runs the target's executable.
 */
public class CMakeAppRunConfiguration extends CLionRunConfiguration<CMakeConfiguration, CMakeTarget> implements CidrExecutableDataHolder {
  private boolean myBuildAllTargets;

  public CMakeAppRunConfiguration(@NotNull Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  /** The helper of the project's CMake targets and their build configurations. */
  @Override
  public @NotNull CMakeBuildConfigurationHelper getHelper() {
    return CMakeRunConfigurationType.getHelper(getProject());
  }

  /** The name of the target the configuration builds and runs: the one its target data names. */
  public @Nullable String getTargetName() {
    BuildTargetAndConfigurationData data = getTargetAndConfigurationData();
    return data == null || data.target == null ? null : data.target.targetName;
  }

  /** Names the target in the configuration's target data, keeping its build configuration's name. */
  public void setTargetName(@Nullable String targetName) {
    BuildTargetAndConfigurationData data = getTargetAndConfigurationData();
    String configurationName = data == null ? null : data.configurationName;
    setTargetAndConfigurationData(targetName == null ? null : new BuildTargetAndConfigurationData(null, targetName, configurationName));
  }

  @Override
  public @NotNull String getProgramParameters() {
    String programParameters = super.getProgramParameters();
    return programParameters == null ? "" : programParameters;
  }

  @Override
  public void setProgramParameters(@Nullable String programParameters) {
    super.setProgramParameters(programParameters == null ? "" : programParameters);
  }

  /** Whether the build before running builds every target instead of the run target only. */
  public boolean isBuildAllTargets() {
    return myBuildAllTargets;
  }

  public void setBuildAllTargets(boolean buildAllTargets) {
    myBuildAllTargets = buildAllTargets;
  }

  /** The target of the CMake model this configuration names; null before the model has it. */
  public @Nullable CMakeTarget getCMakeTarget() {
    String targetName = getTargetName();
    if (targetName == null) return null;
    for (CMakeTarget each : CMakeWorkspace.getInstance(getProject()).getModelTargets()) {
      if (each.getName().equals(targetName)) return each;
    }
    return null;
  }

  @Override
  public @Nullable CMakeTarget getBuildTarget() {
    return getCMakeTarget();
  }

  /** The build profile selected as the execution target of the project; null when another target is. */
  public static @Nullable CMakeBuildProfileExecutionTarget getSelectedBuildProfile(@NotNull Project project) {
    return ExecutionTargetManager.getActiveTarget(project) instanceof CMakeBuildProfileExecutionTarget target ? target : null;
  }

  /**
   * What to build and what to run for the named profile: the target's configuration in that
   * profile, run only when the target is an executable. Null when the target or the profile is
   * not in the model.
   */
  public @Nullable BuildAndRunConfigurations getBuildAndRunConfigurations(@NotNull String profileName) {
    CMakeTarget target = getCMakeTarget();
    if (target == null) return null;
    CMakeConfiguration configuration = target.findConfiguration(profileName);
    if (configuration == null) return null;
    if (configuration.getTargetType() != CMakeConfiguration.TargetType.EXECUTABLE) {
      return new BuildAndRunConfigurations(configuration, null, null, null);
    }
    return new BuildAndRunConfigurations(configuration);
  }

  /**
   * What to build and run on the execution target: in the profile the target is named after, else
   * in the first enabled CMake profile that generated the target.
   */
  public @Nullable BuildAndRunConfigurations getBuildAndRunConfigurations(@NotNull ExecutionTarget target) {
    BuildAndRunConfigurations named = getBuildAndRunConfigurations(target.getDisplayName());
    if (named != null) return named;
    for (CMakeSettings.Profile profile : CMakeSettings.getInstance(getProject()).getActiveProfiles()) {
      BuildAndRunConfigurations result = getBuildAndRunConfigurations(profile.getName());
      if (result != null) return result;
    }
    return null;
  }

  /** The resolve configuration of the workspace that compiles the sources of the target built for the execution target. */
  @Override
  public @Nullable OCResolveConfiguration getResolveConfiguration(@NotNull ExecutionTarget target) {
    BuildAndRunConfigurations configurations = getBuildAndRunConfigurations(target);
    if (configurations == null) return null;
    OCWorkspace workspace = OCWorkspace.getInstance(getProject());
    for (File source : configurations.buildConfiguration.getSources()) {
      List<OCResolveConfiguration> found = workspace.getConfigurationsForFile(VfsUtilCore.fileToUrl(source));
      if (!found.isEmpty()) return found.get(0);
    }
    return null;
  }

  /** Runs the target's executable through the CMake launcher. */
  @Override
  public @Nullable RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) {
    return new CidrCommandLineState(environment, new CMakeLauncher(environment, this));
  }

  /** The editor of the CMake configuration type that made the configuration; none for other types. */
  @Override
  public @Nullable SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return getType() instanceof CMakeRunConfigurationType type ? type.createEditor(getProject()) : null;
  }

  /** What to build and run for the selected CMake application configuration on the active execution target. */
  public static @Nullable BuildAndRunConfigurations getSelectedBuildAndRunConfigurations(@NotNull Project project) {
    CMakeAppRunConfiguration configuration = getSelectedRunConfiguration(project);
    return configuration == null ? null : configuration.getBuildAndRunConfigurations(ExecutionTargetManager.getActiveTarget(project));
  }

  /** The CMake application configuration selected in the run configurations, if one is. */
  public static @Nullable CMakeAppRunConfiguration getSelectedRunConfiguration(@NotNull Project project) {
    RunnerAndConfigurationSettings settings = RunManager.getInstance(project).getSelectedConfiguration();
    return settings != null && settings.getConfiguration() instanceof CMakeAppRunConfiguration configuration ? configuration : null;
  }

  /**
   * The configuration to build, the one to run (none for a target that makes no executable), the
   * file to run, and the target to build when it is not the run target.
   */
  public static class BuildAndRunConfigurations extends UserDataHolderBase {
    public final @NotNull CMakeConfiguration buildConfiguration;
    public final @Nullable CMakeConfiguration runConfiguration;
    public final @Nullable File runFile;
    public final @Nullable String explicitBuildTargetName;

    public BuildAndRunConfigurations(@NotNull CMakeConfiguration buildConfiguration,
                                     @Nullable CMakeConfiguration runConfiguration,
                                     @Nullable File runFile,
                                     @Nullable String explicitBuildTargetName) {
      this.buildConfiguration = buildConfiguration;
      this.runConfiguration = runConfiguration;
      this.runFile = runFile;
      this.explicitBuildTargetName = explicitBuildTargetName;
    }

    public @Nullable CMakeConfiguration getRunConfiguration() {
      return runConfiguration;
    }

    /** The file to run for the project; null for a target that makes no executable. */
    public @Nullable File getRunFile(@NotNull Project project) {
      return runFile;
    }

    /** Builds and runs the same configuration, running its product. */
    public BuildAndRunConfigurations(@NotNull CMakeConfiguration configuration) {
      this(configuration, configuration, configuration.getProductFile(), null);
    }
  }
}
