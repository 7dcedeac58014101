/*
 * PSI element of a command's name; all behaviour beyond construction is inherited from
 * CMakeCommandNameImplMixin.
 */
package com.jetbrains.cmake.psi;

import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;

public class CMakeCommandNameImpl extends CMakeCommandNameImplMixin implements CMakeCommandName {
  public CMakeCommandNameImpl(@NotNull ASTNode node) {
    super(node);
  }
}
