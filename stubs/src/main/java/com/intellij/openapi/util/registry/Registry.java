// Stand-in for the host platform's Registry: internal options by key; a key never set reads 0/false.
// Stand-in for the host platform's Registry: internal options, read from system properties; unset options are off/0.
package com.intellij.openapi.util.registry;

import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Registry {
  private static final Map<String, RegistryValue> VALUES = new ConcurrentHashMap<>();

  private Registry() {
  }

  public static @NotNull RegistryValue get(@NotNull String key) {
    return VALUES.computeIfAbsent(key, RegistryValue::new);
  }

  public static int intValue(@NotNull String key) {
    return get(key).asInteger();
  }

  public static boolean is(@NotNull String key) {
    return get(key).asBoolean();
  }
}
