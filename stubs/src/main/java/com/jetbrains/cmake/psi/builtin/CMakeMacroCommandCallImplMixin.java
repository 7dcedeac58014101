// Stand-in for the CMake language engine's CMakeMacroCommandCallImplMixin: the hand-written base of the generated CMakeMacroCommandCallImpl.
package com.jetbrains.cmake.psi.builtin;

import com.intellij.lang.ASTNode;
import com.jetbrains.cmake.psi.CMakeCommandImpl;
import org.jetbrains.annotations.NotNull;

public abstract class CMakeMacroCommandCallImplMixin extends CMakeCommandImpl {
  public CMakeMacroCommandCallImplMixin(@NotNull ASTNode node) {
    super(node);
  }
}
