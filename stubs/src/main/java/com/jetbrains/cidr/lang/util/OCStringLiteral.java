// Stand-in for the C/C++ language engine's OCStringLiteral: a string literal token split into its parts.
package com.jetbrains.cidr.lang.util;

import org.jetbrains.annotations.NotNull;

public final class OCStringLiteral {
  /** What a token that is no well-formed string literal parses to. */
  public static final OCStringLiteral BAD_LITERAL = new OCStringLiteral("");

  private final String myContents;

  OCStringLiteral(@NotNull String contents) {
    myContents = contents;
  }

  /** The text between the quotes (between the parentheses of a raw literal), escapes as written. */
  public @NotNull String getContents() {
    return myContents;
  }
}
