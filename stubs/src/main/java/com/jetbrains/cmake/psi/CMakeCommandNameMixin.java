// Stand-in for the CMake language engine's CMakeCommandNameMixin: the name element of a command call.
package com.jetbrains.cmake.psi;

public interface CMakeCommandNameMixin extends CMakeElement, com.intellij.psi.PsiNamedElement {
}
