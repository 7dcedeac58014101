package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import java.util.Collection;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Something that declares build settings: their names and specifications.
 */
public interface BuildSettingSpecificationProvider {
  @NotNull
  Collection<String> getBuildSettings();

  @Nullable
  BuildSettingSpecification getSpecification(@NotNull @NonNls String settingName);

  /**
   * The text to show for a category of settings, else null.
   */
  @Nullable
  String getCategoryDescription(@Nullable String category);
}
