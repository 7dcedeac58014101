// Stand-in for the CMake language engine's CMakeForeachCommand: a foreach() loop up to its endforeach().
package com.jetbrains.cmake.psi;

public interface CMakeForeachCommand extends CMakeCommand {
  @org.jetbrains.annotations.Nullable CMakeEndForeachCommand getCMakeEndForeachCommand();
}
