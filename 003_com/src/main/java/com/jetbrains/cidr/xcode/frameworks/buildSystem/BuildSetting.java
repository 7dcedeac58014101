package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import java.io.File;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One resolved build setting: its name and value (null when not set).
 */
public class BuildSetting {
  @NotNull @NonNls private final String myName;
  @Nullable private final String myValue;

  public BuildSetting(@NotNull @NonNls String name, @Nullable String value) {
    myName = name;
    myValue = value;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @Nullable
  public String getValue() {
    return myValue;
  }

  /**
   * The value as an absolute path; null when the setting is unset or empty.
   */
  @Nullable
  public String getAbsolutePath() {
    return myValue == null || myValue.isEmpty() ? null : new File(myValue).getAbsolutePath();
  }

  @Override
  public String toString() {
    return myName + "=" + myValue;
  }
}
