package com.jetbrains.cidr.cpp.execution;

import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration;
import com.jetbrains.cidr.cpp.cmake.model.CMakeModel;
import com.jetbrains.cidr.cpp.cmake.model.CMakeTarget;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace;
import com.jetbrains.cidr.execution.CidrBuildConfigurationHelperWithTypeMapper;
import com.jetbrains.cidr.execution.testing.CidrTestFrameworkDetector;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * The build configurations of the CMake targets of a project: one for each profile the target was
 * generated in.
 */
@Service(Service.Level.PROJECT)
public class CMakeBuildConfigurationHelper extends CidrBuildConfigurationHelperWithTypeMapper<CMakeConfiguration, CMakeTarget> {
  private final @NotNull Project myProject;

  public CMakeBuildConfigurationHelper(@NotNull Project project) {
    myProject = project;
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  /** The targets of the CMake model the last reload generated. */
  @Override
  public @NotNull List<CMakeTarget> getTargets() {
    return CMakeWorkspace.getInstance(myProject).getModelTargets();
  }

  /** The name of the CMake project, as its model names it; the project's own name before a model is loaded. */
  public @NotNull String getProjectName() {
    CMakeModel model = CMakeWorkspace.getInstance(myProject).getModel();
    return model != null ? model.getProjectName() : myProject.getName();
  }

  /**
   * A CMake target runs in the test configuration of the framework whose header and test macros its
   * sources use, else in a CMake application configuration.
   */
  @Override
  protected @NotNull ConfigurationType computeTargetType(@NotNull CMakeTarget target) {
    for (CMakeConfiguration configuration : target.getBuildConfigurations()) {
      ConfigurationType type = CidrTestFrameworkDetector.fastFilterTestSource(configuration.getSources(), 100, 10_000, file -> false);
      if (type != null) return type;
    }
    return CMakeAppRunConfigurationType.getInstance();
  }
}
