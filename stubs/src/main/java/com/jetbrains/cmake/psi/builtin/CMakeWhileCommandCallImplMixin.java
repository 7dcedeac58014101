// Stand-in for the CMake language engine's CMakeWhileCommandCallImplMixin: the hand-written base of the generated CMakeWhileCommandCallImpl.
package com.jetbrains.cmake.psi.builtin;

import com.intellij.lang.ASTNode;
import com.jetbrains.cmake.psi.CMakeCommandImpl;
import org.jetbrains.annotations.NotNull;

public abstract class CMakeWhileCommandCallImplMixin extends CMakeCommandImpl {
  public CMakeWhileCommandCallImplMixin(@NotNull ASTNode node) {
    super(node);
  }
}
