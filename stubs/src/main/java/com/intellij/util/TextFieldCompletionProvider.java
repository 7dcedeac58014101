// Stand-in for the host platform's TextFieldCompletionProvider: completion in a one-line text field, by prefix.
package com.intellij.util;

import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.CharFilter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TextFieldCompletionProvider {
  protected final boolean myCaseInsensitivity;

  protected TextFieldCompletionProvider() {
    this(false);
  }

  protected TextFieldCompletionProvider(boolean caseInsensitivity) {
    myCaseInsensitivity = caseInsensitivity;
  }

  /** The part of the text before the caret that completion matches: by default all of it. */
  public @NotNull String getPrefix(@NotNull String currentTextPrefix) {
    return currentTextPrefix;
  }

  /** How a typed character acts on the lookup; null leaves it to the default handling. */
  public @Nullable CharFilter.Result acceptChar(char c) {
    return null;
  }

  protected abstract void addCompletionVariants(@NotNull String text, int offset, @NotNull String prefix, @NotNull CompletionResultSet result);
}
