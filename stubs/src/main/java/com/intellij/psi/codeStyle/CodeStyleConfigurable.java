// Stand-in for the host platform's CodeStyleConfigurable: a code style page (or tab) that edits a given settings object.
package com.intellij.psi.codeStyle;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import org.jetbrains.annotations.NotNull;

public interface CodeStyleConfigurable extends Configurable {
  void reset(@NotNull CodeStyleSettings settings);

  void apply(@NotNull CodeStyleSettings settings) throws ConfigurationException;
}
