// Stand-in for the host platform's IElementType: the type of a syntax tree node, named for debugging.
package com.intellij.psi.tree;

import org.jetbrains.annotations.NotNull;

public class IElementType {
  private final String myDebugName;

  public IElementType(@NotNull String debugName, @SuppressWarnings("unused") Object language) {
    myDebugName = debugName;
  }

  public @NotNull String getDebugName() {
    return myDebugName;
  }

  @Override
  public String toString() {
    return myDebugName;
  }

  public IElementType(@NotNull String debugName) {
    myDebugName = debugName;
  }

  public static final IElementType[] EMPTY_ARRAY = new IElementType[0];
}
