package com.jetbrains.cidr.lang.editor.completion;

import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;

import org.jetbrains.annotations.NotNull;

/**
 * Priorities of completion items; a higher value sorts an item higher in the list.
 */
public enum OCCompletionPriority {
  HIGHEST_PRIORITY(1000);

  private final int myValue;

  OCCompletionPriority(int value) {
    myValue = value;
  }

  public int getValue() {
    return myValue;
  }

  public static @NotNull LookupElement elementWithPriority(@NotNull LookupElement element, @NotNull OCCompletionPriority priority) {
    return PrioritizedLookupElement.withPriority(element, priority.getValue());
  }
}
