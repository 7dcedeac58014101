// Stand-in for the CMake language engine's CMakeMacroCommandCallNameImplMixin: the hand-written base of the generated CMakeMacroCommandCallNameImpl.
package com.jetbrains.cmake.psi.builtin;

import com.intellij.lang.ASTNode;
import com.jetbrains.cmake.psi.CMakeElementBase;
import org.jetbrains.annotations.NotNull;

public abstract class CMakeMacroCommandCallNameImplMixin extends CMakeElementBase {
  public CMakeMacroCommandCallNameImplMixin(@NotNull ASTNode node) {
    super(node);
  }
}
