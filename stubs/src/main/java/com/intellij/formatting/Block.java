// Stand-in for the host platform's Block: one range of a file that the formatter places, with its sub-blocks.
package com.intellij.formatting;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface Block {
  @NotNull TextRange getTextRange();

  @NotNull List<Block> getSubBlocks();

  @Nullable Spacing getSpacing(@Nullable Block child1, @NotNull Block child2);

  boolean isLeaf();
}
