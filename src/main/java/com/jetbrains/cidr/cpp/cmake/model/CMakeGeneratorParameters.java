/*
 * Holds what CMake is run with for one profile and does not change once built.
 * calculateFromProfileInfo builds it from the profile's settings and its toolchain environment.
 * The constructor copies options and environment into unmodifiable collections, so later changes
 * to the caller's list or map do not show here.
 */
package com.jetbrains.cidr.cpp.cmake.model;

import com.intellij.execution.configurations.ParametersList;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.cpp.cmake.CMakeSettings;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeProfileInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Map;

/**
 * What CMake is run with for a profile: the generator, the build type, the profile's own options
 * and the environment.
 */
public final class CMakeGeneratorParameters {
  /**
   * Taken from the caller, not read from the profile.
   */
  private final int myProfileId;
  private final @NotNull CMakeGeneratorSpec myGeneratorSpec;
  private final @NotNull String myBuildType;
  private final @NotNull List<String> myAdditionalOptions;
  private final boolean myPassSystemEnvironment;
  private final @NotNull Map<String, String> myAdditionalEnvironment;

  public CMakeGeneratorParameters(int profileId,
                                  @NotNull CMakeGeneratorSpec generatorSpec,
                                  @NotNull String buildType,
                                  @NotNull List<String> additionalOptions,
                                  boolean passSystemEnvironment,
                                  @NotNull Map<String, String> additionalEnvironment) {
    myProfileId = profileId;
    myGeneratorSpec = generatorSpec;
    myBuildType = buildType;
    // List.copyOf and Map.copyOf make unmodifiable copies and throw NullPointerException on a null
    // element, key or value.
    myAdditionalOptions = List.copyOf(additionalOptions);
    myPassSystemEnvironment = passSystemEnvironment;
    myAdditionalEnvironment = Map.copyOf(additionalEnvironment);
  }

  /**
   * The parameters of the profile: the generator its toolchain needs, its build type, its
   * generation options split as a command line, and its environment settings. Null when the
   * profile has no environment (its toolchain is not found).
   */
  public static @Nullable CMakeGeneratorParameters calculateFromProfileInfo(@NotNull Project project,
                                                                            @NotNull CMakeProfileInfo profileInfo,
                                                                            int profileId) {
    // Without an environment, no generator can be chosen, so no parameters are made.
    if (profileInfo.getEnvironment() == null) return null;
    CMakeSettings.Profile profile = profileInfo.getProfile();
    // Only the toolchain's generator is used, with no extra generator. An empty name yields
    // CMakeGeneratorSpec.NONE.
    String generator = CMakeGenerator.getGeneratorSpec(profileInfo.getEnvironment().getToolSet(), false);
    String options = profile.getGenerationOptions();
    // Null options give an empty list; otherwise they are split like a command line, so "-DA=1 -G
    // Ninja" gives ["-DA=1","-G","Ninja"].
    return new CMakeGeneratorParameters(profileId, CMakeGeneratorSpec.createFromGeneratorName(generator, null), profile.getBuildType(),
                                        options == null ? List.of() : List.of(ParametersList.parse(options)),
                                        profile.getPassSystemEnvironment(), profile.getAdditionalEnvironment());
  }

  public int getProfileId() {
    return myProfileId;
  }

  public @NotNull CMakeGeneratorSpec getGeneratorSpec() {
    return myGeneratorSpec;
  }

  public @NotNull String getBuildType() {
    return myBuildType;
  }

  public @NotNull List<String> getAdditionalOptions() {
    // Unmodifiable; callers that need changes must copy it.
    return myAdditionalOptions;
  }

  public boolean getPassSystemEnvironment() {
    return myPassSystemEnvironment;
  }

  public @NotNull Map<String, String> getAdditionalEnvironment() {
    return myAdditionalEnvironment;
  }
}
