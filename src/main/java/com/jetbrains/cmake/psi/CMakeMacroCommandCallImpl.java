/*
 * PSI node for a macro command call that routes visitors and exposes its required name child; the
 * rest of its behaviour is inherited from the macro call mixin.
 */
package com.jetbrains.cmake.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.cmake.psi.builtin.CMakeMacroCommandCallImplMixin;

import org.jetbrains.annotations.NotNull;

public class CMakeMacroCommandCallImpl extends CMakeMacroCommandCallImplMixin implements CMakeMacroCommandCall {
  public CMakeMacroCommandCallImpl(@NotNull ASTNode node) {
    super(node);
  }

  public void accept(@NotNull CMakeVisitor visitor) {
    visitor.visitCMakeMacroCommandCall(this);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    // Visitors that are not CMake visitors skip the typed callback and take the mixin's generic
    // path.
    if (visitor instanceof CMakeVisitor) accept((CMakeVisitor)visitor);
    else super.accept(visitor);
  }

  @NotNull
  public CMakeMacroCommandCallName getCMakeMacroCommandCallName() {
    // The not-null child lookup fails rather than returning null when no name child is present.
    return (CMakeMacroCommandCallName)findNotNullChildByClass(CMakeMacroCommandCallName.class);
  }

}
