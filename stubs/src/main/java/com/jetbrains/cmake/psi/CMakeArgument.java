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

  /** The argument list the argument stands in. */
  default @org.jetbrains.annotations.NotNull CMakeCommandArguments getParentCommandArguments() {
    return java.util.Objects.requireNonNull(com.intellij.psi.util.PsiTreeUtil.getParentOfType(this, CMakeCommandArguments.class, true));
  }

  default @Nullable CMakeArgument getNextArgument() {
    return com.intellij.psi.util.PsiTreeUtil.getNextSiblingOfType(this, CMakeArgument.class);
  }

  default @Nullable CMakeArgument getPreviousArgument() {
    return com.intellij.psi.util.PsiTreeUtil.getPrevSiblingOfType(this, CMakeArgument.class);
  }

  /** The literal's text, or "" without a literal. */
  default @org.jetbrains.annotations.NotNull String getValue() {
    CMakeLiteral literal = getCMakeLiteral();
    String text = literal == null ? null : literal.getText();
    return text == null ? "" : text;
  }

  default boolean isCMakeTargetReferenceName() {
    return false;
  }

  /** The nearest earlier argument of the same command that is the PROPERTIES keyword (any case), or null. */
  default @Nullable CMakeArgument findPreviousPropertiesArgument() {
    for (CMakeArgument previous = getPreviousArgument(); previous != null; previous = previous.getPreviousArgument()) {
      if ("PROPERTIES".equalsIgnoreCase(previous.getText())) return previous;
    }
    return null;
  }
}
