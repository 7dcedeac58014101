/*
 * PSI node for a loop command that adds no members of its own and only routes visitors to the
 * right callback.
 */
package com.jetbrains.cmake.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class CMakeLoopCommandImpl extends CMakeCommandImpl implements CMakeLoopCommand {
  public CMakeLoopCommandImpl(@NotNull ASTNode node) {
    super(node);
  }

  public void accept(@NotNull CMakeVisitor visitor) {
    visitor.visitCMakeLoopCommand(this);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    // A CMake-specific visitor gets the typed loop callback; any other visitor falls back to the
    // generic handling inherited from the command base.
    if (visitor instanceof CMakeVisitor) accept((CMakeVisitor)visitor);
    else super.accept(visitor);
  }

}
