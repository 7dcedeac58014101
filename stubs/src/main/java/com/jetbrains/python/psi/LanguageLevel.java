// Stand-in for the Python plugin's LanguageLevel: the Python version an interpreter speaks.
package com.jetbrains.python.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LanguageLevel {
  private final int myMajor;
  private final int myMinor;

  private LanguageLevel(int major, int minor) {
    myMajor = major;
    myMinor = minor;
  }

  /** The level of a version such as "3.11.2"; Python 3 when the version is not known. */
  public static @NotNull LanguageLevel fromPythonVersion(@Nullable String version) {
    String[] parts = version == null ? new String[0] : version.trim().split("\\.");
    try {
      return new LanguageLevel(Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1].replaceAll("\\D.*", "")) : 0);
    }
    catch (RuntimeException e) {
      return new LanguageLevel(3, 0);
    }
  }

  public boolean isPython2() {
    return myMajor == 2;
  }

  @Override
  public String toString() {
    return myMajor + "." + myMinor;
  }
}
