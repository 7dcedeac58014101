package com.jetbrains.cidr.lang.daemon.clang.clangd.completion;

import org.eclipse.lsp4j.CompletionItem;

/**
 * A completion item as the product's clangd sends it: the protocol's item with the product's flags (see
 * {@link CLionCompletionFlags}) and clangd's ranking score.
 */
public class CLionCompletionItem extends CompletionItem {
  private int cLionFlags;
  private float score;

  public int getCLionFlags() {
    return cLionFlags;
  }

  public void setCLionFlags(int cLionFlags) {
    this.cLionFlags = cLionFlags;
  }

  public float getScore() {
    return score;
  }

  public void setScore(float score) {
    this.score = score;
  }
}
