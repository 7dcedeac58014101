// Stand-in for the host platform's SpellcheckingStrategy: extension point com.intellij.spellchecker.support.
package com.intellij.spellchecker.tokenizer;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public class SpellcheckingStrategy {
  public static final Tokenizer EMPTY_TOKENIZER = new Tokenizer() {
  };

  public @NotNull Tokenizer getTokenizer(@NotNull PsiElement element) {
    return EMPTY_TOKENIZER;
  }
}
