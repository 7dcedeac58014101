/*
 * Supplies the C side of a CMake project generator: the wizard offers C90, C99 and C11, starts on
 * C11 (which generateProject gives settings lacking a standard), and the settings it creates name
 * C as the project() language.
 */
package com.jetbrains.cidr.cpp.cmake.projectWizard.generators;

import com.jetbrains.cidr.cpp.cmake.projectWizard.generators.settings.CMakeCProjectSettings;
import com.jetbrains.cidr.cpp.cmake.projectWizard.generators.settings.CMakeProjectSettings;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

/**
 * Generators of C projects: C standards, C project settings.
 */
public abstract class CMakeAbstractCProjectGenerator extends CMakeProjectGenerator {
  @NonNls private static final String[] C_STANDARDS = {"C90", "C99", "C11"};

  public CMakeAbstractCProjectGenerator() {
    myLanguageVersion = "C11";
  }

  @Override
  public String[] getLanguageVersions() {
    // A copy, so a caller changing the array cannot alter the offered standards.
    return C_STANDARDS.clone();
  }

  @Nullable
  @Override
  public CMakeProjectSettings createProjectSettings() {
    return new CMakeCProjectSettings();
  }
}
