// Stand-in for the CMake language engine's CMakeVariableName: the name of a variable in a reference.
package com.jetbrains.cmake.psi;

public interface CMakeVariableName extends CMakeElement, com.intellij.psi.PsiNamedElement {
}
