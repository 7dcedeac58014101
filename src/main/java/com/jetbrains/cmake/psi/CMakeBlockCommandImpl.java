/*
 * PSI element of a block command; its end command is looked up among its direct children, null
 * when there is none.
 */
package com.jetbrains.cmake.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class CMakeBlockCommandImpl extends CMakeCommandImpl implements CMakeBlockCommand {
  public CMakeBlockCommandImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public CMakeEndBlockCommand getCMakeEndBlockCommand() {
    return PsiTreeUtil.getChildOfType(this, CMakeEndBlockCommand.class);
  }
}
