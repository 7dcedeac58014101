package com.jetbrains.cidr.cpp.execution;

import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration;
import com.jetbrains.cidr.cpp.cmake.model.CMakeTarget;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * The build configurations of the CMake targets of a project: one for each profile the target was
 * generated in.
 */
public class CMakeBuildConfigurationHelper {
  private final @NotNull Project myProject;

  public CMakeBuildConfigurationHelper(@NotNull Project project) {
    myProject = project;
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  /** The configurations of the target, in the order of the profiles that generated them. */
  public @NotNull List<CMakeConfiguration> getConfigurations(@NotNull CMakeTarget target) {
    return target.getBuildConfigurations();
  }
}
