/*
 * PSI element of the end command of a function definition; everything beyond construction comes
 * from CMakeCommandImpl.
 */
package com.jetbrains.cmake.psi;

import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;

public class CMakeEndFunctionCommandImpl extends CMakeCommandImpl implements CMakeEndFunctionCommand {
  public CMakeEndFunctionCommandImpl(@NotNull ASTNode node) {
    super(node);
  }
}
