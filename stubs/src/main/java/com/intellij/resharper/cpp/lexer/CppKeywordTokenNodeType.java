// Stand-in for the C++ engine's CppKeywordTokenNodeType: a keyword token type with its source text.
package com.intellij.resharper.cpp.lexer;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class CppKeywordTokenNodeType extends IElementType {
  private final CharSequence myTokenRepresentation;

  public CppKeywordTokenNodeType(@NotNull String debugName, @NotNull CharSequence tokenRepresentation) {
    super(debugName);
    myTokenRepresentation = tokenRepresentation;
  }

  public @NotNull CharSequence getTokenRepresentation() {
    return myTokenRepresentation;
  }
}
