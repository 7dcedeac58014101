/*
 * Base for CUDA CMake project generators. It reports the CUDA group, defaults the language
 * standard to C++14, limits choices to C++98, C++11 and C++14, and creates CUDA-specific project
 * settings. It also offers a helper that renders a target property block enabling separable
 * compilation.
 */
package com.jetbrains.cidr.cpp.cmake.projectWizard.generators;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.cpp.cmake.projectWizard.generators.settings.CMakeCUDAProjectSettings;
import com.jetbrains.cidr.cpp.cmake.projectWizard.generators.settings.CMakeProjectSettings;
import com.jetbrains.cmake.completion.CMakeRecognizedCPPLanguageStandard;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CMakeAbstractCUDAProjectGenerator extends CMakeProjectGenerator {
  @NlsSafe
  public static final String CUDA_PROJECTS_GROUP_NAME = "CUDA"; // NON-NLS

  public CMakeAbstractCUDAProjectGenerator() {
    myLanguageVersion = CMakeRecognizedCPPLanguageStandard.CPP14.getDisplayString();
  }

  @Override
  public @NotNull String getGroupName() {
    return CUDA_PROJECTS_GROUP_NAME;
  }

  @Override
  public @Nls @NotNull String getGroupDisplayName() {
    return CUDA_PROJECTS_GROUP_NAME;
  }

  @Override
  public String[] getLanguageVersions() {
    // Only these three standards are offered, in this order, unlike the Qt generator, which lists
    // every recognized standard.
    List<CMakeRecognizedCPPLanguageStandard> standards = Arrays.asList(CMakeRecognizedCPPLanguageStandard.CPP98,
                                                                       CMakeRecognizedCPPLanguageStandard.CPP11,
                                                                       CMakeRecognizedCPPLanguageStandard.CPP14);
    return ContainerUtil.map2Array(standards, String.class, it -> it.getDisplayString());
  }

  /**
   * For project demo this returns set_target_properties( demo PROPERTIES
   * CUDA_SEPARABLE_COMPILATION ON) spread over several lines, ending in ON) with no trailing
   * newline, so a caller must add its own separator.
   */
  protected @NonNls String getSeparableCompilation(@NotNull String projectName) {
    return "set_target_properties(\n" +
           "    " + projectName + "\n" +
           "    PROPERTIES\n" +
           "    CUDA_SEPARABLE_COMPILATION ON" +
           ")";
  }

  @Nullable
  @Override
  public CMakeProjectSettings createProjectSettings() {
    return new CMakeCUDAProjectSettings();
  }
}
