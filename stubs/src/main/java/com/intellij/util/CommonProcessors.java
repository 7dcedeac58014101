// Stand-in for the host platform's CommonProcessors: ready-made processors.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Ready-made processors: CollectProcessor adds each accepted value and always asks for more, while
 * FindFirstProcessor keeps the first accepted value, then stops.
 */
public final class CommonProcessors {
  private CommonProcessors() {
  }

  public static class CollectProcessor<T> implements Processor<T> {
    private final Collection<T> collection;

    public CollectProcessor() {
      this(new ArrayList<>());
    }

    public CollectProcessor(@NotNull Collection<T> collection) {
      this.collection = collection;
    }

    @Override
    public boolean process(T t) {
      if (accept(t)) collection.add(t);
      return true;
    }

    protected boolean accept(T t) {
      return true;
    }

    public @NotNull Collection<T> getResults() {
      return collection;
    }
  }

  public static class FindFirstProcessor<T> implements Processor<T> {
    private T myValue;

    public boolean isFound() {
      return myValue != null;
    }

    public T getFoundValue() {
      return myValue;
    }

    @Override
    public boolean process(T t) {
      if (accept(t)) {
        myValue = t;
        return false;
      }
      return true;
    }

    protected boolean accept(T t) {
      return true;
    }
  }

  /** A processor that accepts everything and asks for more. */
  public static <T> @org.jetbrains.annotations.NotNull Processor<T> alwaysTrue() {
    return t -> true;
  }
}
