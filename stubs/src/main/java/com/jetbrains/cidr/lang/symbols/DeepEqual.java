// Stand-in for the C/C++ language engine's DeepEqual: structural comparison of symbols, here by equals.
package com.jetbrains.cidr.lang.symbols;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Objects;

public final class DeepEqual {
  private DeepEqual() {
  }

  public interface Equality<T> {
    boolean deepEqualStep(@NotNull Comparator c, @NotNull T first, @NotNull T second);
  }

  public static class Comparator {
    public boolean equalLists(@Nullable List<?> first, @Nullable List<?> second) {
      return Objects.equals(first, second);
    }
  }
}
