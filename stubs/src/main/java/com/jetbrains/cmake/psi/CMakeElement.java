// Stand-in for the CMake language engine's CMakeElement: a node of a CMake file's syntax tree.
package com.jetbrains.cmake.psi;

public interface CMakeElement extends com.intellij.psi.PsiElement {
}
