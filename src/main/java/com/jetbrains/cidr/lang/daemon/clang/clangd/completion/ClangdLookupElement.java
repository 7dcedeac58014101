package com.jetbrains.cidr.lang.daemon.clang.clangd.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementDecorator;
import org.jetbrains.annotations.NotNull;

/**
 * A completion list item made from a clangd completion item; it keeps the item for ranking by clangd's score.
 */
public final class ClangdLookupElement extends LookupElementDecorator<LookupElement> {
  private final CLionCompletionItem myCompletionItem;

  private ClangdLookupElement(@NotNull LookupElement delegate, @NotNull CLionCompletionItem completionItem) {
    super(delegate);
    myCompletionItem = completionItem;
  }

  public static @NotNull ClangdLookupElement withCompletionItem(@NotNull LookupElement element, @NotNull CLionCompletionItem completionItem) {
    return new ClangdLookupElement(element, completionItem);
  }

  public @NotNull CLionCompletionItem getCompletionItem() {
    return myCompletionItem;
  }

  public float getScore() {
    return myCompletionItem.getScore();
  }
}
