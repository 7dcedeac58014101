package com.jetbrains.cidr.cpp.cmake.model;

import com.jetbrains.cidr.lang.OCLanguageKind;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A generated CMake project: its name, the files CMake read, the headers and resources no target compiles, the targets
 * with their configurations per profile, the source extensions per language and the data of each generated profile.
 */
public final class CMakeModel {
  /** The build types CMake knows without a project defining more. */
  public static final List<String> DEFAULT_BUILD_TYPES = List.of("Debug", "Release", "RelWithDebInfo", "MinSizeRel");

  private final @NotNull String myProjectName;
  private final @NotNull Set<File> myCMakeDependencyFiles;
  private final @NotNull Set<File> myHeaderAndResourceFiles;
  private final @NotNull List<CMakeTarget> myTargets;
  private final @NotNull Map<String, OCLanguageKind> myFileExtensions;
  private final @NotNull List<CMakeModelConfigurationData> myConfigurationData;

  public CMakeModel(@NotNull String projectName,
                    @NotNull Set<File> cmakeDependencyFiles,
                    @NotNull Set<File> headerAndResourceFiles,
                    @NotNull List<CMakeTarget> targets,
                    @NotNull Map<String, OCLanguageKind> fileExtensions,
                    @NotNull List<CMakeModelConfigurationData> configurationData) {
    myProjectName = projectName;
    myCMakeDependencyFiles = cmakeDependencyFiles;
    myHeaderAndResourceFiles = headerAndResourceFiles;
    myTargets = targets;
    myFileExtensions = fileExtensions;
    myConfigurationData = configurationData;
  }

  public @NotNull String getProjectName() {
    return myProjectName;
  }

  public @NotNull Set<File> getCMakeDependencyFiles() {
    return myCMakeDependencyFiles;
  }

  public @NotNull Set<File> getHeaderAndResourceFiles() {
    return myHeaderAndResourceFiles;
  }

  public @NotNull List<CMakeTarget> getTargets() {
    return myTargets;
  }

  public @NotNull Map<String, OCLanguageKind> getFileExtensions() {
    return myFileExtensions;
  }

  public @NotNull List<CMakeModelConfigurationData> getConfigurationData() {
    return myConfigurationData;
  }
}
