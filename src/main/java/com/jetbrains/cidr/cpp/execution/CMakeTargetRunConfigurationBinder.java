/*
 * Answers the CIDR binder's questions for CMake application configurations through one shared
 * instance. A resolve configuration is mapped to its CMake build configuration and then to the
 * first model target that lists it. A run configuration is mapped to its named target and the
 * build configuration of the stored name. Either lookup yields null where nothing matches.
 */
package com.jetbrains.cidr.cpp.execution;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.util.Pair;
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration;
import com.jetbrains.cidr.cpp.cmake.model.CMakeTarget;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace;
import com.jetbrains.cidr.execution.BuildTargetAndConfigurationData;
import com.jetbrains.cidr.execution.CidrTargetRunConfigurationBinder;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Links CMake application configurations to the targets of the CMake model: a resolve
 * configuration belongs to the target whose build configuration it stands for.
 */
public final class CMakeTargetRunConfigurationBinder implements CidrTargetRunConfigurationBinder<CMakeConfiguration, CMakeTarget, CMakeAppRunConfiguration> {
  /**
   * The one instance; the constructor is private, so callers use this field.
   */
  public static final CMakeTargetRunConfigurationBinder INSTANCE = new CMakeTargetRunConfigurationBinder();

  private CMakeTargetRunConfigurationBinder() {
  }

  @Override
  public @Nullable CMakeTarget getTargetFromResolveConfiguration(@NotNull OCResolveConfiguration configuration) {
    CMakeWorkspace workspace = CMakeWorkspace.getInstance(configuration.getProject());
    // Without a CMake build configuration behind the resolve configuration, no target can own it.
    CMakeConfiguration buildConfiguration = workspace.getCMakeConfigurationFor(configuration);
    if (buildConfiguration == null) return null;
    // Targets are scanned in model order, and the first that lists the build configuration is
    // returned.
    for (CMakeTarget target : workspace.getModelTargets()) {
      if (target.getBuildConfigurations().contains(buildConfiguration)) return target;
    }
    return null;
  }

  @Override
  public boolean isSupportedRunConfiguration(@NotNull RunConfiguration configuration) {
    // Other kinds of run configuration get false here.
    return configuration instanceof CMakeAppRunConfiguration;
  }

  /** The target the configuration names, and its build configuration of the chosen name, if any. */
  @Override
  public @NotNull Pair<CMakeTarget, CMakeConfiguration> getTargetAndConfiguration(@NotNull CMakeAppRunConfiguration configuration) {
    CMakeTarget target = configuration.getCMakeTarget();
    BuildTargetAndConfigurationData data = configuration.getTargetAndConfigurationData();
    // The target is kept even with no stored configuration name, so callers get the target paired
    // with null rather than nothing.
    if (target == null || data == null || data.configurationName == null) return Pair.create(target, null);
    for (CMakeConfiguration each : target.getBuildConfigurations()) {
      // Names are compared exactly: a stored "Debug" does not match "debug".
      if (data.configurationName.equals(each.getName())) return Pair.create(target, each);
    }
    return Pair.create(target, null);
  }
}
