package com.jetbrains.cidr.lang.preprocessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Locale;

/**
 * Names of include guards for new headers.
 */
public final class OCHeaderGuardUtil {
  private OCHeaderGuardUtil() {
  }

  /**
   * The project name and the file name joined by '_', upper case, every character that cannot
   * stand in a macro name turned into '_': "lib" and "library.h" give "LIB_LIBRARY_H".
   */
  public static @NotNull String buildDefaultHeaderGuardName(@NotNull String fileName, @Nullable String projectName) {
    String name = projectName == null || projectName.isEmpty() ? fileName : projectName + "_" + fileName;
    String guard = name.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9_]", "_");
    return Character.isDigit(guard.charAt(0)) ? "_" + guard : guard;
  }
}
