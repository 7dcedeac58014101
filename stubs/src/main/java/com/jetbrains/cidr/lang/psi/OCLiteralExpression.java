// Stand-in for the C/C++ language engine's OCLiteralExpression.
package com.jetbrains.cidr.lang.psi;

import org.jetbrains.annotations.NotNull;

public interface OCLiteralExpression extends OCExpression, com.intellij.psi.PsiLanguageInjectionHost {
  @Override
  default boolean isValidHost() {
    return true;
  }

  /** Rewriting the literal needs the engine's element factory; without it the literal stays as it is. */
  @Override
  default com.intellij.psi.PsiLanguageInjectionHost updateText(@NotNull String text) {
    return this;
  }

  /** Maps host text to injected text one to one: escapes are not decoded without the engine. */
  @Override
  default @NotNull com.intellij.psi.LiteralTextEscaper<? extends com.intellij.psi.PsiLanguageInjectionHost> createLiteralTextEscaper() {
    return new com.intellij.psi.LiteralTextEscaper<>(this) {
      @Override
      public boolean decode(@NotNull com.intellij.openapi.util.TextRange rangeInsideHost, @NotNull StringBuilder outChars) {
        outChars.append(rangeInsideHost.substring(myHost.getText()));
        return true;
      }

      @Override
      public int getOffsetInHost(int offsetInDecoded, @NotNull com.intellij.openapi.util.TextRange rangeInsideHost) {
        int offset = rangeInsideHost.getStartOffset() + offsetInDecoded;
        return offset <= rangeInsideHost.getEndOffset() ? offset : -1;
      }

      @Override
      public boolean isOneLine() {
        return true;
      }
    };
  }

  /** The literal's text without quotes, escapes kept. */
  @NotNull String getEscapedLiteralText();

  /** The literal's value with its escapes resolved. */
  @NotNull String getUnescapedLiteralText();

  /** True for an Objective-C @"..." string. */
  boolean isNSStringLiteral();

  /** True when the literal is a quoted string. */
  default boolean isStringLiteral() {
    String text = getText();
    return text != null && text.endsWith("\"");
  }

  /** The literal as written, quotes and prefixes included. */
  default @org.jetbrains.annotations.NotNull String getRawLiteralText() {
    return getText();
  }
}
