// Stand-in for the host platform's ConfigurableProvider: creates a settings page when it can.
package com.intellij.openapi.options;

import org.jetbrains.annotations.Nullable;

public abstract class ConfigurableProvider {
  public abstract @Nullable Configurable createConfigurable();

  public boolean canCreateConfigurable() {
    return true;
  }
}
