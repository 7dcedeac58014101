// Stand-in for the host platform's SystemProperties: the usual Java system properties.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public final class SystemProperties {
  private SystemProperties() {
  }

  public static @NotNull String getUserHome() {
    return System.getProperty("user.home");
  }

  public static @NotNull String getUserName() {
    return System.getProperty("user.name");
  }

  /** Sets the system property, or clears it for a null value; returns the previous value. */
  public static @org.jetbrains.annotations.Nullable String setProperty(@NotNull String key, @org.jetbrains.annotations.Nullable String value) {
    return value == null ? System.clearProperty(key) : System.setProperty(key, value);
  }

  public static @org.jetbrains.annotations.NotNull String getLineSeparator() {
    return System.lineSeparator();
  }
}
