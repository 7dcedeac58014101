/*
 * PSI element of the end command of a macro definition; everything beyond construction comes from
 * CMakeCommandImpl.
 */
package com.jetbrains.cmake.psi;

import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;

public class CMakeEndMacroCommandImpl extends CMakeCommandImpl implements CMakeEndMacroCommand {
  public CMakeEndMacroCommandImpl(@NotNull ASTNode node) {
    super(node);
  }
}
