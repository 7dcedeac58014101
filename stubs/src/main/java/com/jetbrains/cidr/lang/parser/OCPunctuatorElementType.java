// Stand-in for the C/C++ language engine's OCPunctuatorElementType: an operator or punctuation token, with its text.
package com.jetbrains.cidr.lang.parser;

import org.jetbrains.annotations.NotNull;

public class OCPunctuatorElementType extends OCElementType {
  private final String myName;

  public OCPunctuatorElementType(@NotNull String debugName, @NotNull String name) {
    super(debugName);
    myName = name;
  }

  /** The token as written, such as "&&" or "+=". */
  public @NotNull String getName() {
    return myName;
  }
}
