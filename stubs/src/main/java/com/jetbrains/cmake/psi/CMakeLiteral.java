// Stand-in for the CMake language engine's CMakeLiteral: the literal text of one command argument.
package com.jetbrains.cmake.psi;

public interface CMakeLiteral extends CMakeElement {
  @org.jetbrains.annotations.NotNull CMakeArgument getArgument();
}
