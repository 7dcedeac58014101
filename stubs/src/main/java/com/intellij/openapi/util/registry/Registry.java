// Stand-in for the host platform's Registry: internal options, set through get(key) or read from system properties; unset options are off/0.
package com.intellij.openapi.util.registry;

import org.jetbrains.annotations.NotNull;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Registry {
  public static boolean is(@NotNull String key) {
    RegistryValue set = VALUES.get(key);
    return set != null && set.isChangedFromDefault() ? set.asBoolean() : Boolean.getBoolean(key);
  }

  public static boolean is(@NotNull String key, boolean defaultValue) {
    String value = System.getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public static int intValue(@NotNull String key) {
    return Integer.getInteger(key, 0);
  }

  public static int intValue(@NotNull String key, int defaultValue) {
    return Integer.getInteger(key, defaultValue);
  }

  private static final Map<String, RegistryValue> VALUES = new ConcurrentHashMap<>();
  private Registry() {
  }
  public static @NotNull RegistryValue get(@NotNull String key) {
    return VALUES.computeIfAbsent(key, RegistryValue::new);
  }

  /** The option's text; an option that is not set throws MissingResourceException, as in the host. */
  public static @NotNull String stringValue(@NotNull String key) {
    String value = System.getProperty(key);
    if (value == null) throw new java.util.MissingResourceException("Registry key " + key + " is not set", Registry.class.getName(), key);
    return value;
  }
}
