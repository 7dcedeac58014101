package com.jetbrains.cmake.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class CMakeIfCommandImpl extends CMakeCommandImpl implements CMakeIfCommand {
  public CMakeIfCommandImpl(@NotNull ASTNode node) {
    super(node);
  }

  /** The elseif(), else() and endif() commands of the block, in order. */
  @Override
  public @NotNull java.util.List<CMakeCommand> getCMakeCommandList() {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, CMakeCommand.class);
  }
}
