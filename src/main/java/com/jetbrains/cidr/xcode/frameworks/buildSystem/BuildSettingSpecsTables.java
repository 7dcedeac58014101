/*
 * Holds a fixed table of setting names to default values and answers lookups from it.
 */
package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The default values of build settings (those no project, configuration or SDK declares).
 */
public final class BuildSettingSpecsTables {
  @NotNull private final Map<String, String> myDefaults;

  public BuildSettingSpecsTables(@NotNull Map<String, String> defaults) {
    // The copy detaches the table from the caller's map; later changes to that map don't show
    // here, and the table itself cannot be changed.
    myDefaults = Collections.unmodifiableMap(new LinkedHashMap<>(defaults));
  }

  @Nullable
  public String getDefaultValue(@NotNull @NonNls String settingName) {
    // Null means the setting has no default.
    return myDefaults.get(settingName);
  }
}
