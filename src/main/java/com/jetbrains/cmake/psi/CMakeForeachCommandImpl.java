/*
 * PSI element of a foreach loop built on the loop base class; its end command is the first such
 * direct child, or null when there is none.
 */
package com.jetbrains.cmake.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class CMakeForeachCommandImpl extends CMakeLoopCommandImpl implements CMakeForeachCommand {
  public CMakeForeachCommandImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public CMakeEndForeachCommand getCMakeEndForeachCommand() {
    return PsiTreeUtil.getChildOfType(this, CMakeEndForeachCommand.class);
  }
}
