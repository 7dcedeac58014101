// Stand-in for the CMake language engine's CMakeMacroCommandCall: a call of a user-defined macro.
package com.jetbrains.cmake.psi;

public interface CMakeMacroCommandCall extends CMakeCommand {
  @org.jetbrains.annotations.NotNull CMakeMacroCommandCallName getCMakeMacroCommandCallName();
}
