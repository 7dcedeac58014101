// Stand-in for the host platform's RegistryValueListener: told when an internal option changes.
package com.intellij.openapi.util.registry;

import org.jetbrains.annotations.NotNull;

public interface RegistryValueListener {
  default void beforeValueChanged(@NotNull RegistryValue value) {
  }

  default void afterValueChanged(@NotNull RegistryValue value) {
  }

  class Adapter implements RegistryValueListener {
  }
}
