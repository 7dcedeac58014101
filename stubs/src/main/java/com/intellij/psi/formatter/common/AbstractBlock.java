// Stand-in for the host platform's AbstractBlock: a formatting block over one AST node whose sub-blocks are built once, on demand.
package com.intellij.psi.formatter.common;

import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.Wrap;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

public abstract class AbstractBlock implements Block {
  public static final List<Block> EMPTY = Collections.emptyList();

  protected final ASTNode myNode;
  protected final Wrap myWrap;
  protected final Alignment myAlignment;
  private List<Block> mySubBlocks;

  protected AbstractBlock(@NotNull ASTNode node, @Nullable Wrap wrap, @Nullable Alignment alignment) {
    myNode = node;
    myWrap = wrap;
    myAlignment = alignment;
  }

  protected abstract List<Block> buildChildren();

  @Override
  public @NotNull TextRange getTextRange() {
    return myNode.getTextRange();
  }

  @Override
  public @NotNull List<Block> getSubBlocks() {
    // The list is only what buildChildren gives; when that list is empty, the platform's
    // AbstractBlock tries blocks of injected languages instead.
    if (mySubBlocks == null) mySubBlocks = buildChildren();
    return mySubBlocks;
  }
}
