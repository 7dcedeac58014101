// Stand-in for the host platform's TokenizerBase: a tokenizer that splits the element text with its splitter.
package com.intellij.spellchecker.tokenizer;

import com.intellij.psi.PsiElement;
import com.intellij.spellchecker.inspections.Splitter;
import org.jetbrains.annotations.NotNull;

public class TokenizerBase<T extends PsiElement> extends Tokenizer<T> {
  private final Splitter mySplitter;

  public TokenizerBase(@NotNull Splitter splitter) {
    mySplitter = splitter;
  }

  public @NotNull Splitter getSplitter() {
    return mySplitter;
  }
}
