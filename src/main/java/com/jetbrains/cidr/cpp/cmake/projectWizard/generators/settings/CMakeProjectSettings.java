package com.jetbrains.cidr.cpp.cmake.projectWizard.generators.settings;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the new-project wizard asked for a CMake project: the language standard and, for a library,
 * its type.
 */
public class CMakeProjectSettings {
  private @Nullable String myLanguageStandard;
  private @Nullable String myLibraryType;

  /** The language the project() command names and whose standard is set; C++ here. */
  public @NotNull @NonNls String getLanguage() {
    return "CXX";
  }

  public @Nullable String getLanguageStandard() {
    return myLanguageStandard;
  }

  public void setLanguageStandard(@Nullable String languageStandard) {
    myLanguageStandard = languageStandard;
  }

  public @Nullable String getLibraryType() {
    return myLibraryType;
  }

  public void setLibraryType(@Nullable String libraryType) {
    myLibraryType = libraryType;
  }

  /** The library type as add_library takes it after the target name, e.g. " STATIC"; empty when none was chosen. */
  public @NotNull @NonNls String getLibraryTypeForCMake() {
    return myLibraryType == null || myLibraryType.isEmpty() ? "" : " " + myLibraryType;
  }
}
