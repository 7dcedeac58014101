// Stand-in for the C/C++ language engine's OCLiteralExpression.
package com.jetbrains.cidr.lang.psi;

import org.jetbrains.annotations.NotNull;

public interface OCLiteralExpression extends OCExpression {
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
