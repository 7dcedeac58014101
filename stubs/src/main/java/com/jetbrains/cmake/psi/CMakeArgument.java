// Stand-in for the CMake language engine's CMakeArgument: one argument of a command call (quoted, bracket or unquoted).
package com.jetbrains.cmake.psi;

import org.jetbrains.annotations.Nullable;

public interface CMakeArgument extends CMakeElement, com.intellij.psi.PsiNamedElement {
  @Nullable CMakeLiteral getCMakeLiteral();

  boolean isBracketArgument();

  boolean isQuotedArgument();

  boolean isFunctionName();

  boolean isEndFunctionName();

  boolean isCommandDefinitionName();

  boolean isCMakeTargetDefinitionName();
}
