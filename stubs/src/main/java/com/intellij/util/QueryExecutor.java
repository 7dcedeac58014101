// Stand-in for the host platform's QueryExecutor: one searcher taking part in a query.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public interface QueryExecutor<Result, Param> {
  boolean execute(@NotNull Param queryParameters, @NotNull Processor<? super Result> consumer);
}
