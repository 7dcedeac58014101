/*
 * Lets line breakpoints be set in CMake files, and gives each new breakpoint a properties object
 * that holds no state of its own.
 */
package com.jetbrains.cidr.cpp.execution.debugger;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.breakpoints.XLineBreakpointType;
import com.jetbrains.cidr.cpp.CLionCMakeBundle;
import org.jetbrains.annotations.NotNull;

/**
 * Breakpoints at the lines of CMake files (CMakeLists.txt and *.cmake), where the CMake debugger stops.
 */
public class CMakeLineBreakpointType extends XLineBreakpointType<CMakeLineBreakpointProperties> {
  public CMakeLineBreakpointType() {
    super("cmake-line", CLionCMakeBundle.message("cmake.dbg.line.breakpoint.title"));
  }

  @Override
  public boolean canPutAt(@NotNull VirtualFile file, int line, @NotNull Project project) {
    // Any line of a matching file is accepted, since the line number is never checked. The name
    // test is case-sensitive but the extension test is not, so "rules.CMake" passes while
    // "cmakelists.txt" does not.
    return "CMakeLists.txt".equals(file.getName()) || "cmake".equalsIgnoreCase(file.getExtension());
  }

  @Override
  public @NotNull CMakeLineBreakpointProperties createBreakpointProperties(@NotNull VirtualFile file, int line) {
    return new CMakeLineBreakpointProperties();
  }
}
