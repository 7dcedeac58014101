// Stand-in for the host platform's CodeStyleSettingsCustomizable: a code style tab that shows the options named to it.
package com.intellij.psi.codeStyle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CodeStyleSettingsCustomizable {
  /** Shows the field of a custom settings class as an option titled title in group groupName. */
  void showCustomOption(@NotNull Class<? extends CustomCodeStyleSettings> settingsClass, @NotNull String fieldName, @NotNull String title,
                        @Nullable String groupName, Object... options);
}
