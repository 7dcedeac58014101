// Stand-in for the host platform's GeneralCodeStyleOptionsProvider: a block of options on the general code style page.
package com.intellij.application.options;

import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import org.jetbrains.annotations.NotNull;

public interface GeneralCodeStyleOptionsProvider extends UnnamedConfigurable {
  boolean isModified(@NotNull CodeStyleSettings settings);

  void apply(@NotNull CodeStyleSettings settings);

  void reset(@NotNull CodeStyleSettings settings);
}
