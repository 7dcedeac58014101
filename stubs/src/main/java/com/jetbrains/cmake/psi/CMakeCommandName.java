// Stand-in for the CMake language engine's CMakeCommandName: the name of a called command.
package com.jetbrains.cmake.psi;

public interface CMakeCommandName extends CMakeElement, com.intellij.psi.PsiNamedElement {
  /** The name as written in the call. */
  @Override
  @org.jetbrains.annotations.NotNull String getName();
}
