package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A build setting's value as declared (not yet resolved) and where it was declared; no source for a default of the specs.
 */
public final class BuildSettingValueWithSource {
  @NotNull private final String myValue;
  @Nullable private final BuildSettingValuesProvider mySource;

  public BuildSettingValueWithSource(@NotNull String value, @Nullable BuildSettingValuesProvider source) {
    myValue = value;
    mySource = source;
  }

  @NotNull
  public String getValue() {
    return myValue;
  }

  @Nullable
  public BuildSettingValuesProvider getSource() {
    return mySource;
  }
}
