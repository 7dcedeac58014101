// Stand-in for the host platform's CodeStyleAbstractPanel: a panel editing a copy of the code style settings.
package com.intellij.application.options;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import org.jetbrains.annotations.NotNull;

public abstract class CodeStyleAbstractPanel {
  private final CodeStyleSettings mySettings;

  protected CodeStyleAbstractPanel(@NotNull CodeStyleSettings settings) {
    mySettings = settings;
  }

  protected @NotNull CodeStyleSettings getSettings() {
    return mySettings;
  }
}
