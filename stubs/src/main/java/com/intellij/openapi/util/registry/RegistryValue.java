// Stand-in for the host platform's RegistryValue: one internal option, kept as text.
package com.intellij.openapi.util.registry;

import org.jetbrains.annotations.NotNull;

public class RegistryValue {
  private final String key;
  private volatile String value;

  RegistryValue(@NotNull String key) {
    this.key = key;
  }

  public @NotNull String getKey() {
    return key;
  }

  public int asInteger() {
    return value == null ? 0 : Integer.parseInt(value);
  }

  public boolean asBoolean() {
    return Boolean.parseBoolean(value);
  }

  public void setValue(int value) {
    this.value = String.valueOf(value);
  }

  public void setValue(boolean value) {
    this.value = String.valueOf(value);
  }

  public void setValue(@NotNull String value) {
    this.value = value;
  }

  /** The text kept; empty while nothing is set. */
  public @NotNull String asString() {
    return value == null ? "" : value;
  }
}
