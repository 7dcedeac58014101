// Stand-in for the host platform's FoldingDescriptor: one foldable text range of a syntax node.
package com.intellij.lang.folding;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;

public class FoldingDescriptor {
  private final ASTNode myNode;
  private final TextRange myRange;

  public FoldingDescriptor(@NotNull ASTNode node, @NotNull TextRange range) {
    myNode = node;
    myRange = range;
  }

  public @NotNull ASTNode getElement() {
    return myNode;
  }

  public @NotNull TextRange getRange() {
    return myRange;
  }
}
