package com.jetbrains.cidr.cpp.execution.testing.ctest;

import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.cpp.cmake.CMakePathMacro;
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * $CMakeCurrentLocalGenerationDir$: the generation directory of the current CMake configuration,
 * where ctest finds the tests of the build.
 */
public final class CMakeCurrentLocalGenerationDirMacro extends CMakePathMacro {
  public CMakeCurrentLocalGenerationDirMacro() {
    super("CMakeCurrentLocalGenerationDir", CidrCTestBundle.message("ctest.macro.generation.dir.description"));
  }

  @Override
  protected File expandPath(@NotNull CMakeConfiguration configuration, @NotNull Project project) {
    return configuration.getConfigurationGenerationDir();
  }
}
