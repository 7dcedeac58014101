// Stand-in for the host platform's lexer/parser token type: a named token kind.
package com.intellij.psi.tree;

import org.jetbrains.annotations.NotNull;

public class IElementType {
  private final String myDebugName;

  public IElementType(@NotNull String debugName) {
    myDebugName = debugName;
  }

  @Override
  public String toString() {
    return myDebugName;
  }
}
