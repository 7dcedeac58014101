package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import com.jetbrains.cidr.xcode.Dictionary;

import org.jetbrains.annotations.NotNull;

/**
 * Something that declares build setting values (an SDK, a build configuration, an xcconfig file).
 */
public interface BuildSettingValuesProvider {
  @NotNull
  Dictionary getDeclaredBuildSettingValues();
}
