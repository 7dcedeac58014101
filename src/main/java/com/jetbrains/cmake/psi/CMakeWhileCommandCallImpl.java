/*
 * PSI node for a while command call that routes visitors and exposes its required name child; all
 * other behaviour comes from the while call mixin.
 */
package com.jetbrains.cmake.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.cmake.psi.builtin.CMakeWhileCommandCallImplMixin;

import org.jetbrains.annotations.NotNull;

public class CMakeWhileCommandCallImpl extends CMakeWhileCommandCallImplMixin implements CMakeWhileCommandCall {
  public CMakeWhileCommandCallImpl(@NotNull ASTNode node) {
    super(node);
  }

  public void accept(@NotNull CMakeVisitor visitor) {
    visitor.visitCMakeWhileCommandCall(this);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    // A non-CMake visitor falls through to the mixin's generic accept rather than reaching the
    // typed callback.
    if (visitor instanceof CMakeVisitor) accept((CMakeVisitor)visitor);
    else super.accept(visitor);
  }

  @NotNull
  public CMakeWhileCommandCallName getCMakeWhileCommandCallName() {
    // The not-null child lookup fails instead of returning null if the name child is missing.
    return (CMakeWhileCommandCallName)findNotNullChildByClass(CMakeWhileCommandCallName.class);
  }

}
