// Stand-in for the host platform's EmptyQuery: a query with no results.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public class EmptyQuery<R> implements Query<R> {
  @Override
  public boolean forEach(@NotNull Processor<? super R> consumer) {
    return true;
  }
}
