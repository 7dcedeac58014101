/*
 * PSI element of an argument's literal text; getArgument casts the parent, so a literal must sit
 * directly under an argument.
 */
package com.jetbrains.cmake.psi;

import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;

public class CMakeLiteralImpl extends CMakeElementBase implements CMakeLiteral {
  public CMakeLiteralImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull CMakeArgument getArgument() {
    return (CMakeArgument)getParent();
  }
}
