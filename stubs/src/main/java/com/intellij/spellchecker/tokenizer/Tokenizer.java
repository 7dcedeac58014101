// Stand-in for the host platform's spell checker Tokenizer: what splits the text of an element into words.
package com.intellij.spellchecker.tokenizer;

import com.intellij.psi.PsiElement;

public abstract class Tokenizer<T extends PsiElement> {
}
