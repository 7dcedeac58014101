/*
 * PSI element of one command argument, built on its parse-tree node, with its literal found among
 * its direct children.
 */
package com.jetbrains.cmake.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CMakeArgumentImpl extends CMakeArgumentImplMixin implements CMakeArgument {
  public CMakeArgumentImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public @Nullable CMakeLiteral getCMakeLiteral() {
    // Takes the first direct child of that type, or null when there is none.
    return PsiTreeUtil.getChildOfType(this, CMakeLiteral.class);
  }
}
