// Stand-in for the host platform's AdvancedSettings: user options, read from system properties; unset options are off/0.
package com.intellij.openapi.options.advanced;

import org.jetbrains.annotations.NotNull;

public final class AdvancedSettings {
  public static boolean getBoolean(@NotNull String id) {
    return Boolean.getBoolean(id);
  }

  public static int getInt(@NotNull String id) {
    return Integer.getInteger(id, 0);
  }
}
