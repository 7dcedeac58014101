// Stand-in for the host platform's CommonProcessors: ready-made processors.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;

public final class CommonProcessors {
  public static class CollectProcessor<T> implements Processor<T> {
    private final Collection<T> myCollection;

    public CollectProcessor() {
      myCollection = new ArrayList<>();
    }

    public CollectProcessor(@NotNull Collection<T> collection) {
      myCollection = collection;
    }

    @Override
    public boolean process(T t) {
      myCollection.add(t);
      return true;
    }

    public @NotNull Collection<T> getResults() {
      return myCollection;
    }
  }
}
