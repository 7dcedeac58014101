// Stand-in for the CMake language engine's CMakeWhileCommandCall: the while() command that opens a loop.
package com.jetbrains.cmake.psi;

public interface CMakeWhileCommandCall extends CMakeCommand {
  @org.jetbrains.annotations.NotNull CMakeWhileCommandCallName getCMakeWhileCommandCallName();
}
