// Stand-in for the host platform's ExternalSystemIconProvider: the icons of an external system (none here).
package com.intellij.openapi.externalSystem.ui;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public interface ExternalSystemIconProvider {
  default @Nullable Icon getReloadIcon() {
    return null;
  }

  static @NotNull ExternalSystemIconProvider getExtension(@NotNull ProjectSystemId systemId) {
    return new ExternalSystemIconProvider() {
    };
  }
}
