/*
 * PSI element of the end command of a while loop; everything beyond construction comes from
 * CMakeCommandImpl.
 */
package com.jetbrains.cmake.psi;

import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;

public class CMakeEndWhileCommandImpl extends CMakeCommandImpl implements CMakeEndWhileCommand {
  public CMakeEndWhileCommandImpl(@NotNull ASTNode node) {
    super(node);
  }
}
