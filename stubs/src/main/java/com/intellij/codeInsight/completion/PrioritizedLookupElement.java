// Stand-in for the host platform's PrioritizedLookupElement: a completion item with a priority that sorts it in the list.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import org.jetbrains.annotations.NotNull;

public final class PrioritizedLookupElement<T extends LookupElement> extends LookupElement {
  private final T myDelegate;
  private final double myPriority;

  private PrioritizedLookupElement(@NotNull T delegate, double priority) {
    myDelegate = delegate;
    myPriority = priority;
  }

  public static @NotNull LookupElement withPriority(@NotNull LookupElement element, double priority) {
    return new PrioritizedLookupElement<>(element, priority);
  }

  public @NotNull T getDelegate() {
    return myDelegate;
  }

  public double getPriority() {
    return myPriority;
  }

  @Override
  public @NotNull String getLookupString() {
    return myDelegate.getLookupString();
  }
}
