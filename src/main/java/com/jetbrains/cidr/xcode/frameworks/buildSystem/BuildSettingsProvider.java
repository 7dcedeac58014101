package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Gives the effective build settings of a context (project, target, configuration, SDK).
 */
public interface BuildSettingsProvider {
  @NotNull
  BuildSetting getBuildSetting(@NotNull @NonNls String name);
}
