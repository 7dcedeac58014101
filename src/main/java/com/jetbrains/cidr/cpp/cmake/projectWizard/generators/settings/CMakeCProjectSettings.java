/*
 * Project settings whose language is C, so the CMakeLists header names C and sets
 * CMAKE_C_STANDARD.
 */
package com.jetbrains.cidr.cpp.cmake.projectWizard.generators.settings;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Settings of a C project.
 */
public class CMakeCProjectSettings extends CMakeProjectSettings {
  @Override
  public @NotNull @NonNls String getLanguage() {
    return "C";
  }
}
