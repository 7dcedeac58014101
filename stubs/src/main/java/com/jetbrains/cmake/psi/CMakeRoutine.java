// Stand-in for the CMake language engine's CMakeRoutine: a function or macro definition with its body.
package com.jetbrains.cmake.psi;

public interface CMakeRoutine extends CMakeElement {
  @org.jetbrains.annotations.Nullable CMakeArgument getFirstArgument();

  /** The name the routine is defined under. */
  @org.jetbrains.annotations.Nullable String getName();
}
