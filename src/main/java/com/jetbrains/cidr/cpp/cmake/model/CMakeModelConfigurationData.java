package com.jetbrains.cidr.cpp.cmake.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * What the model keeps of one generated profile: its id and name, the generation directory, the CMake cache file read
 * with its encoding, the build types a multi-configuration generator registered, and the environment it was generated in.
 */
public final class CMakeModelConfigurationData implements Serializable {
  public final int profileId;
  public final @NotNull String profileName;
  public final @NotNull File generationDir;
  public final @Nullable File cacheFile;
  public final @Nullable String cacheFileEncoding;
  public final @NotNull List<String> registeredBuildTypes;
  public final @Nullable CMakeEnvironmentState environmentState;

  public CMakeModelConfigurationData(int profileId,
                                     @NotNull String profileName,
                                     @NotNull File generationDir,
                                     @Nullable File cacheFile,
                                     @Nullable String cacheFileEncoding,
                                     @NotNull List<String> registeredBuildTypes,
                                     @Nullable CMakeEnvironmentState environmentState) {
    this.profileId = profileId;
    this.profileName = profileName;
    this.generationDir = generationDir;
    this.cacheFile = cacheFile;
    this.cacheFileEncoding = cacheFileEncoding;
    this.registeredBuildTypes = registeredBuildTypes;
    this.environmentState = environmentState;
  }
}
