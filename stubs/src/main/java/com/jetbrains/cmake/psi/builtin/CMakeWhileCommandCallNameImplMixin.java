// Stand-in for the CMake language engine's CMakeWhileCommandCallNameImplMixin: the hand-written base of the generated CMakeWhileCommandCallNameImpl.
package com.jetbrains.cmake.psi.builtin;

import com.intellij.lang.ASTNode;
import com.jetbrains.cmake.psi.CMakeElementBase;
import org.jetbrains.annotations.NotNull;

public abstract class CMakeWhileCommandCallNameImplMixin extends CMakeElementBase {
  public CMakeWhileCommandCallNameImplMixin(@NotNull ASTNode node) {
    super(node);
  }
}
