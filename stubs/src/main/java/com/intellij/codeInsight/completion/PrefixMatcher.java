// Stand-in for the host platform's PrefixMatcher: decides which completion items the typed prefix matches.
package com.intellij.codeInsight.completion;

import org.jetbrains.annotations.NotNull;

public abstract class PrefixMatcher {
  protected final String myPrefix;

  protected PrefixMatcher(String prefix) {
    myPrefix = prefix;
  }

  public @NotNull String getPrefix() {
    return myPrefix;
  }

  public abstract boolean prefixMatches(@NotNull String name);

  public abstract @NotNull PrefixMatcher cloneWithPrefix(@NotNull String prefix);
}
