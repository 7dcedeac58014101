// Stand-in for the host platform's InspectionProfileEntry: the base of every inspection in a profile.
package com.intellij.codeInspection;

import org.jetbrains.annotations.NotNull;

public abstract class InspectionProfileEntry {
  /** The short name the host derives from an inspection class name: the name without an "Inspection" suffix. */
  public static @NotNull String getShortName(@NotNull String className) {
    return className.endsWith("Inspection") ? className.substring(0, className.length() - "Inspection".length()) : className;
  }
}
