// Stand-in for the CMake language engine's CMakeMacroCommand: a macro() block up to its endmacro().
package com.jetbrains.cmake.psi;

public interface CMakeMacroCommand extends CMakeCommand {
  @org.jetbrains.annotations.Nullable CMakeEndMacroCommand getCMakeEndMacroCommand();
}
