/*
 * PSI element of the end command of a foreach loop; everything beyond construction comes from
 * CMakeCommandImpl.
 */
package com.jetbrains.cmake.psi;

import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;

public class CMakeEndForeachCommandImpl extends CMakeCommandImpl implements CMakeEndForeachCommand {
  public CMakeEndForeachCommandImpl(@NotNull ASTNode node) {
    super(node);
  }
}
