/*
 * PSI node for the name part of a macro command call, adding only visitor dispatch on top of
 * behaviour inherited from its mixin.
 */
package com.jetbrains.cmake.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.cmake.psi.builtin.CMakeMacroCommandCallNameImplMixin;

import org.jetbrains.annotations.NotNull;

public class CMakeMacroCommandCallNameImpl extends CMakeMacroCommandCallNameImplMixin implements CMakeMacroCommandCallName {
  public CMakeMacroCommandCallNameImpl(@NotNull ASTNode node) {
    super(node);
  }

  public void accept(@NotNull CMakeVisitor visitor) {
    visitor.visitCMakeMacroCommandCallName(this);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    // Dispatch depends on the runtime visitor type, so a CMake visitor passed through the generic
    // signature still reaches the typed callback.
    if (visitor instanceof CMakeVisitor) accept((CMakeVisitor)visitor);
    else super.accept(visitor);
  }

}
