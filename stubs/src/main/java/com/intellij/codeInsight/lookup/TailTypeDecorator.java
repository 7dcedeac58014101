// Stand-in for the host platform's TailTypeDecorator: a completion item that types a tail after it is inserted.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.TailType;
import org.jetbrains.annotations.NotNull;

public class TailTypeDecorator<T extends LookupElement> extends LookupElement {
  private final T myDelegate;
  private final TailType myTail;

  private TailTypeDecorator(@NotNull T delegate, @NotNull TailType tail) {
    myDelegate = delegate;
    myTail = tail;
  }

  public static <T extends LookupElement> @NotNull TailTypeDecorator<T> withTail(@NotNull T element, @NotNull TailType type) {
    return new TailTypeDecorator<>(element, type);
  }

  public @NotNull T getDelegate() {
    return myDelegate;
  }

  public @NotNull TailType getTailType() {
    return myTail;
  }

  @Override
  public @NotNull String getLookupString() {
    return myDelegate.getLookupString();
  }
}
