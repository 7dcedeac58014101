package com.jetbrains.cmake.psi;

import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;

/**
 * The name of the variable in a reference such as ${NAME}: the name is the text as written.
 */
public class CMakeVariableNameImpl extends CMakeElementBase implements CMakeVariableName {
  public CMakeVariableNameImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull String getName() {
    return getText();
  }
}
