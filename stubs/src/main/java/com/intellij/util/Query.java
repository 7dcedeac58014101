// Stand-in for the host platform's Query: a search whose results are handed out one by one or collected.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface Query<Result> {
  /** Hands each result to the processor until it answers false; false when stopped. */
  boolean forEach(@NotNull Processor<? super Result> consumer);

  default @NotNull Collection<Result> findAll() {
    List<Result> result = new ArrayList<>();
    forEach(r -> {
      result.add(r);
      return true;
    });
    return result;
  }

  default @Nullable Result findFirst() {
    List<Result> result = new ArrayList<>(1);
    forEach(r -> {
      result.add(r);
      return false;
    });
    return result.isEmpty() ? null : result.get(0);
  }
}
