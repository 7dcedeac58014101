// Stand-in for the host platform's HeavyBraceHighlighter: an extension that finds the partner of a brace the lexer cannot pair.
package com.intellij.codeInsight.highlighting;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class HeavyBraceHighlighter {
  /** Whether there is a brace at the offset this highlighter can pair. */
  public abstract boolean isAvailable(@NotNull PsiFile file, int offset);

  /** The ranges of the brace at the offset and of its partner; null when there is none. */
  public abstract @Nullable Pair<TextRange, TextRange> matchBrace(@NotNull PsiFile file, int offset);
}
