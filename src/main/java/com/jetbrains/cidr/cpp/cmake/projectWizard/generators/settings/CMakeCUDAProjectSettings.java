package com.jetbrains.cidr.cpp.cmake.projectWizard.generators.settings;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Settings of a CUDA project: its sources are CUDA, so project() names that language.
 */
public class CMakeCUDAProjectSettings extends CMakeProjectSettings {
  @Override
  public @NotNull @NonNls String getLanguage() {
    return "CUDA";
  }
}
