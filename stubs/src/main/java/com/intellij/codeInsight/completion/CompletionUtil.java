// Stand-in for the host platform's CompletionUtil: the identifier completion inserts at the caret while it runs.
package com.intellij.codeInsight.completion;

public final class CompletionUtil {
  public static final String DUMMY_IDENTIFIER = "IntellijIdeaRulezzz ";
  public static final String DUMMY_IDENTIFIER_TRIMMED = "IntellijIdeaRulezzz";

  private CompletionUtil() {
  }
}
