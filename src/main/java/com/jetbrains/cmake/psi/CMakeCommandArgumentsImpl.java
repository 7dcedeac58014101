/*
 * PSI element holding a command's arguments: its direct argument children in order, an empty list
 * when there are none.
 */
package com.jetbrains.cmake.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CMakeCommandArgumentsImpl extends CMakeElementBase implements CMakeCommandArguments {
  public CMakeCommandArgumentsImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull List<CMakeArgument> getCMakeArgumentList() {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, CMakeArgument.class);
  }
}
