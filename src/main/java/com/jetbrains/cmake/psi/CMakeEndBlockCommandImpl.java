/*
 * PSI element of the end command of a block; everything beyond construction is inherited from
 * CMakeCommandImpl.
 */
package com.jetbrains.cmake.psi;

import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;

public class CMakeEndBlockCommandImpl extends CMakeCommandImpl implements CMakeEndBlockCommand {
  public CMakeEndBlockCommandImpl(@NotNull ASTNode node) {
    super(node);
  }
}
