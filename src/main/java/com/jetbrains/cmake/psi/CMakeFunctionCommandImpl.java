/*
 * PSI element of a function definition: its arguments and its end command are each taken from its
 * direct children, and either getter returns null when that child is missing.
 */
package com.jetbrains.cmake.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class CMakeFunctionCommandImpl extends CMakeRoutineImpl implements CMakeFunctionCommand {
  public CMakeFunctionCommandImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public CMakeCommandArguments getCMakeCommandArguments() {
    return PsiTreeUtil.getChildOfType(this, CMakeCommandArguments.class);
  }

  @Override
  public CMakeEndFunctionCommand getCMakeEndFunctionCommand() {
    return PsiTreeUtil.getChildOfType(this, CMakeEndFunctionCommand.class);
  }
}
