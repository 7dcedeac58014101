// Stand-in for the host platform's CompletionLocation: the completion call that machine-learned ranking weighs items for.
package com.intellij.codeInsight.completion;

import org.jetbrains.annotations.NotNull;

public final class CompletionLocation {
  private final CompletionParameters myParameters;

  public CompletionLocation(@NotNull CompletionParameters parameters) {
    myParameters = parameters;
  }

  public @NotNull CompletionParameters getCompletionParameters() {
    return myParameters;
  }
}
