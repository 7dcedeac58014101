/*
 * PSI node for the name part of a while command call, adding only visitor dispatch on top of its
 * mixin's behaviour.
 */
package com.jetbrains.cmake.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.cmake.psi.builtin.CMakeWhileCommandCallNameImplMixin;

import org.jetbrains.annotations.NotNull;

public class CMakeWhileCommandCallNameImpl extends CMakeWhileCommandCallNameImplMixin implements CMakeWhileCommandCallName {
  public CMakeWhileCommandCallNameImpl(@NotNull ASTNode node) {
    super(node);
  }

  public void accept(@NotNull CMakeVisitor visitor) {
    visitor.visitCMakeWhileCommandCallName(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // The cast is guarded by the type check, so only CMake visitors get the typed callback and all
    // others reach the mixin's accept.
    if (visitor instanceof CMakeVisitor) accept((CMakeVisitor)visitor);
    else super.accept(visitor);
  }

}
