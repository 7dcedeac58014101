/*
 * PSI node for a routine command that adds visitor dispatch to the name, icon and presentation
 * logic of the routine command mixin.
 */
package com.jetbrains.cmake.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class CMakeRoutineImpl extends CMakeRoutineCommandImplMixin implements CMakeRoutine {
  public CMakeRoutineImpl(@NotNull ASTNode node) {
    super(node);
  }

  public void accept(@NotNull CMakeVisitor visitor) {
    visitor.visitCMakeRoutine(this);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    // Non-CMake visitors are handed to the mixin's inherited accept.
    if (visitor instanceof CMakeVisitor) accept((CMakeVisitor)visitor);
    else super.accept(visitor);
  }

}
