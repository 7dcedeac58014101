// Stand-in for the host platform's SpeedSearchComparator: whether a typed pattern matches a text.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

public class SpeedSearchComparator {
  private final boolean myShouldMatchFromTheBeginning;
  private final boolean myShouldMatchCamelCase;

  public SpeedSearchComparator(boolean shouldMatchFromTheBeginning, boolean shouldMatchCamelCase) {
    myShouldMatchFromTheBeginning = shouldMatchFromTheBeginning;
    myShouldMatchCamelCase = shouldMatchCamelCase;
  }

  /** Case-insensitive: at the start when so asked, else anywhere. */
  public boolean matchingFragments(@NotNull String pattern, @NotNull String text) {
    String p = pattern.toLowerCase(java.util.Locale.ROOT);
    String t = text.toLowerCase(java.util.Locale.ROOT);
    return myShouldMatchFromTheBeginning ? t.startsWith(p) : t.contains(p);
  }

  public boolean isShouldMatchCamelCase() {
    return myShouldMatchCamelCase;
  }
}
