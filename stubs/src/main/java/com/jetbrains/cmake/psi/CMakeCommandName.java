// Stand-in for the CMake language engine's CMakeCommandName: the name of a called command.
package com.jetbrains.cmake.psi;

public interface CMakeCommandName extends CMakeElement, com.intellij.psi.PsiNamedElement {
}
