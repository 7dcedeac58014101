/*
 * PSI element of the end command of an if block; everything beyond construction comes from
 * CMakeCommandImpl.
 */
package com.jetbrains.cmake.psi;

import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;

public class CMakeEndIfCommandImpl extends CMakeCommandImpl implements CMakeEndIfCommand {
  public CMakeEndIfCommandImpl(@NotNull ASTNode node) {
    super(node);
  }
}
