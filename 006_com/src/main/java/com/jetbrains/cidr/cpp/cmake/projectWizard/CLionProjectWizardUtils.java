package com.jetbrains.cidr.cpp.cmake.projectWizard;

import com.jetbrains.cidr.cpp.cmake.projectWizard.generators.settings.CMakeProjectSettings;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers of the CMake new-project generators.
 */
public final class CLionProjectWizardUtils {
  @NonNls public static final String CMAKE_MINIMUM_VERSION = "3.20";

  private CLionProjectWizardUtils() {
  }

  /**
   * The first lines of a new CMakeLists.txt: the minimum CMake version, the project with its
   * language, and the language standard when one was chosen ("C++14" and "C11" give 14 and 11).
   */
  public static @NotNull @NonNls String getCMakeFileHeader(@NotNull String projectName, @Nullable CMakeProjectSettings settings) {
    StringBuilder header = new StringBuilder();
    header.append("cmake_minimum_required(VERSION ").append(CMAKE_MINIMUM_VERSION).append(")\n");
    String language = settings != null ? settings.getLanguage() : "CXX";
    header.append("project(").append(projectName).append(" ").append(language).append(")\n\n");
    String standard = settings != null ? settings.getLanguageStandard() : null;
    if (standard != null) {
      String number = standard.replaceAll("^\\D+", "");
      if (!number.isEmpty()) {
        header.append("set(CMAKE_").append(language).append("_STANDARD ").append(number).append(")\n");
      }
    }
    return header.toString();
  }
}
