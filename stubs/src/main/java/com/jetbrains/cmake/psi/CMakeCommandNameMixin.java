// Stand-in for the CMake language engine's CMakeCommandNameMixin: the name element of a command call.
package com.jetbrains.cmake.psi;

public interface CMakeCommandNameMixin extends CMakeElement, com.intellij.psi.PsiNamedElement {
  /** The name as written in the call. */
  @Override
  @org.jetbrains.annotations.NotNull String getName();
}
