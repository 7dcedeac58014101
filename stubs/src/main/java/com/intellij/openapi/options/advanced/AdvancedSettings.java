// Stand-in for the host platform's AdvancedSettings: user options by id; an option never set is off.
package com.intellij.openapi.options.advanced;

import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AdvancedSettings {
  private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

  private AdvancedSettings() {
  }

  public static boolean getBoolean(@NotNull String id) {
    return Boolean.TRUE.equals(VALUES.get(id));
  }

  public static void setBoolean(@NotNull String id, boolean value) {
    VALUES.put(id, value);
  }

  public static int getInt(@NotNull String id) {
    return Integer.getInteger(id, 0);
  }

  /** The option's text; an option never set is empty. */
  public static @NotNull String getString(@NotNull String id) {
    Object value = VALUES.get(id);
    return value == null ? "" : value.toString();
  }
}
