package com.jetbrains.cidr.cpp.cmake;

import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeProfileInfo;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace;
import com.jetbrains.cidr.cpp.toolchains.CMakeExecutableTool;
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The CMake tools of a build configuration's profile: cmake as its environment names it, and ctest
 * beside it.
 */
public final class CMakeToolExecutableMacro {
  private CMakeToolExecutableMacro() {
  }

  /** The tool of the configuration's profile; null when the profile has no cmake or no such tool beside it. */
  public static @Nullable CMakeExecutableTool getCMakeExecutableTool(@NotNull CMakeConfiguration configuration,
                                                                     @NotNull Project project,
                                                                     @NotNull CMakeExecutableTool.ToolKind kind) {
    CMakeProfileInfo info = CMakeWorkspace.getInstance(project).getProfileInfoFor(configuration);
    CPPEnvironment environment = info == null ? null : info.getEnvironment();
    CMakeExecutableTool cmake = environment == null ? null : environment.getCMake();
    if (cmake == null || kind == CMakeExecutableTool.ToolKind.CMAKE) return cmake;
    File tool = new File(cmake.getExecutable().getParentFile(), kind.getExecutableName(environment.getToolSet()));
    return tool.isFile() ? new CMakeExecutableTool(tool, environment) : null;
  }
}
