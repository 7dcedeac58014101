// Stand-in for the host platform's RunConfigurationsSettings: an extension adding a section to the shared run configurations settings page.
package com.intellij.execution.configurations;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.options.UnnamedConfigurable;
import org.jetbrains.annotations.NotNull;

public interface RunConfigurationsSettings {
  ExtensionPointName<RunConfigurationsSettings> EXTENSION_POINT = ExtensionPointName.create("com.intellij.runConfigurationsSettings");

  @NotNull UnnamedConfigurable createConfigurable();
}
