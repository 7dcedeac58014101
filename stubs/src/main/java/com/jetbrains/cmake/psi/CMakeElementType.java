// Stand-in for the CMake language engine's CMakeElementType: the type of a CMake syntax tree node.
package com.jetbrains.cmake.psi;

public class CMakeElementType extends com.intellij.psi.tree.IElementType {
  public CMakeElementType(@org.jetbrains.annotations.NotNull String debugName) {
    super(debugName);
  }
}
