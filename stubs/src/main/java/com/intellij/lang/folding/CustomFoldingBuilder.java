// Stand-in for the host platform's CustomFoldingBuilder: a folding builder whose language part the subclass gives.
package com.intellij.lang.folding;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public abstract class CustomFoldingBuilder {
  protected abstract void buildLanguageFoldRegions(@NotNull List<FoldingDescriptor> descriptors,
                                                   @NotNull PsiElement root,
                                                   @NotNull Document document,
                                                   boolean quick);

  protected abstract String getLanguagePlaceholderText(@NotNull ASTNode node, @NotNull TextRange range);

  protected abstract boolean isRegionCollapsedByDefault(@NotNull ASTNode node);

  /** The fold regions of the file: those the language part builds. */
  public FoldingDescriptor @NotNull [] buildFoldRegions(@NotNull PsiElement root, @NotNull Document document, boolean quick) {
    List<FoldingDescriptor> descriptors = new ArrayList<>();
    buildLanguageFoldRegions(descriptors, root, document, quick);
    return descriptors.toArray(new FoldingDescriptor[0]);
  }

  /** The text a folded region shows: the language part's placeholder for the region's node. */
  public String getPlaceholderText(@NotNull ASTNode node, @NotNull TextRange range) {
    return getLanguagePlaceholderText(node, range);
  }
}
