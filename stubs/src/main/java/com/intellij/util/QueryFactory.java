// Stand-in for the host platform's QueryFactory: a kind of search whose queries run every registered searcher with the parameters.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QueryFactory<Result, Parameters> {
  private final List<QueryExecutor<Result, Parameters>> myExecutors = new CopyOnWriteArrayList<>();

  public void registerExecutor(@NotNull QueryExecutor<Result, Parameters> executor) {
    myExecutors.add(executor);
  }

  public @NotNull Query<Result> createQuery(@NotNull Parameters parameters) {
    return consumer -> {
      for (QueryExecutor<Result, Parameters> executor : myExecutors) {
        if (!executor.execute(parameters, consumer)) return false;
      }
      return true;
    };
  }
}
