package com.jetbrains.cidr.cpp.execution.debugger;

import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeProfileInfo;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace;
import com.jetbrains.cidr.execution.CidrPathWithOffsetConsoleFilter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The console filters of a CMake run under the debugger.
 */
public final class CMakeDebugConsoleFilterProvider {
  private CMakeDebugConsoleFilterProvider() {
  }

  /**
   * Links the "file:line" places CMake prints (errors, warnings, call stacks), relative paths taken
   * from the CMake project folder, in the environment of the named profile (none when it is not found).
   */
  public static final class CMakeDebuggerFilter extends CidrPathWithOffsetConsoleFilter {
    public CMakeDebuggerFilter(@NotNull Project project, @Nullable String cmakeProfileName) {
      super(project, environmentOf(project, cmakeProfileName), CMakeWorkspace.getInstance(project).getProjectPath());
    }

    private static @Nullable com.jetbrains.cidr.cpp.toolchains.CPPEnvironment environmentOf(@NotNull Project project, @Nullable String profileName) {
      for (CMakeProfileInfo each : CMakeWorkspace.getInstance(project).getProfileInfos()) {
        if (each.getProfile().getName().equals(profileName)) return each.getEnvironment();
      }
      return null;
    }
  }
}
