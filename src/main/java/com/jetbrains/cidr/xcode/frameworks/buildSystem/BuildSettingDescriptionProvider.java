package com.jetbrains.cidr.xcode.frameworks.buildSystem;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Something that describes build settings to the user.
 */
public interface BuildSettingDescriptionProvider {
  @Nullable
  BuildSettingDescription getDescription(@NotNull @NonNls String settingName);
}
