// Stand-in for the host platform's RegistryBooleanOptionDescriptor: asks to restart the IDE after an option changed.
package com.intellij.ide.ui;

import org.jetbrains.annotations.Nullable;

import java.awt.Component;

public final class RegistryBooleanOptionDescriptor {
  private RegistryBooleanOptionDescriptor() {
  }

  /** Suggests a restart so the change takes effect; the stand-in host has nothing to restart. */
  public static void suggestRestart(@Nullable Component parentComponent) {
  }
}
