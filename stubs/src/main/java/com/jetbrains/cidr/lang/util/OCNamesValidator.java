// Stand-in for the C-family language engine's OCNamesValidator: whether a text is a C identifier (keywords are not told apart without the engine).
package com.jetbrains.cidr.lang.util;

import org.jetbrains.annotations.Nullable;

public final class OCNamesValidator {
  private OCNamesValidator() {
  }

  /** A letter or underscore, then letters, digits and underscores. */
  public static boolean isIdentifier(@Nullable String text) {
    if (text == null || text.isEmpty()) return false;
    if (!(Character.isLetter(text.charAt(0)) || text.charAt(0) == '_')) return false;
    for (int i = 1; i < text.length(); i++) {
      char c = text.charAt(i);
      if (!(Character.isLetterOrDigit(c) || c == '_')) return false;
    }
    return true;
  }
}
