// Stand-in for the host platform's ExternalSystemSettingsControl: one block of an external system settings page.
package com.intellij.openapi.externalSystem.util;

import com.intellij.openapi.options.ConfigurationException;
import org.jetbrains.annotations.NotNull;

public interface ExternalSystemSettingsControl<S> {
  void fillUi(@NotNull PaintAwarePanel canvas, int indentLevel);

  void reset();

  boolean isModified();

  void apply(@NotNull S settings);

  boolean validate(@NotNull S settings) throws ConfigurationException;

  void disposeUIResources();

  void showUi(boolean show);
}
