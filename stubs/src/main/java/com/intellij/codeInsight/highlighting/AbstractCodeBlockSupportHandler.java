// Stand-in for the host platform's AbstractCodeBlockSupportHandler: describes a language's code blocks by the element types of their keywords and block nodes.
package com.intellij.codeInsight.highlighting;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractCodeBlockSupportHandler {
  /** Types of the nodes a block starts at (e.g. the whole if command). */
  protected abstract @NotNull TokenSet getTopLevelElementTypes();

  /** Types of the keyword tokens of a block. */
  protected abstract @NotNull TokenSet getKeywordElementTypes();

  /** Types of the nodes that are blocks or parts of one. */
  protected abstract @NotNull TokenSet getBlockElementTypes();

  /** Types of the children a block node of {@code parentElementType} consists of. */
  protected abstract @NotNull TokenSet getDirectChildrenElementTypes(@Nullable IElementType parentElementType);
}
