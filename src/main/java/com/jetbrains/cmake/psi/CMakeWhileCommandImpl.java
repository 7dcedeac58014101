/*
 * PSI element of a while() block, which looks up its end command among its direct children; the
 * result is null when the parser left the block unclosed.
 */
package com.jetbrains.cmake.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class CMakeWhileCommandImpl extends CMakeLoopCommandImpl implements CMakeWhileCommand {
  public CMakeWhileCommandImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public CMakeEndWhileCommand getCMakeEndWhileCommand() {
    return PsiTreeUtil.getChildOfType(this, CMakeEndWhileCommand.class);
  }
}
