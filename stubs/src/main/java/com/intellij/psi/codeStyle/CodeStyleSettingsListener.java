// Stand-in for the host platform's CodeStyleSettingsListener: told when a project's code style settings change.
package com.intellij.psi.codeStyle;

import org.jetbrains.annotations.NotNull;

public interface CodeStyleSettingsListener {
  void codeStyleSettingsChanged(@NotNull CodeStyleSettingsChangeEvent event);
}
