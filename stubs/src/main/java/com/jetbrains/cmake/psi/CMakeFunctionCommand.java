// Stand-in for the CMake language engine's CMakeFunctionCommand: a function() block up to its endfunction().
package com.jetbrains.cmake.psi;

public interface CMakeFunctionCommand extends CMakeCommand {
  @org.jetbrains.annotations.Nullable CMakeEndFunctionCommand getCMakeEndFunctionCommand();
}
