// Stand-in for the host platform's QueryExecutorBase: a searcher that hands its results to the consumer and always lets the search go on.
package com.intellij.openapi.application;

import com.intellij.util.Processor;
import com.intellij.util.QueryExecutor;
import org.jetbrains.annotations.NotNull;

public abstract class QueryExecutorBase<Result, Params> implements QueryExecutor<Result, Params> {
  protected QueryExecutorBase() {
  }

  protected QueryExecutorBase(boolean requireReadAction) {
  }

  @Override
  public final boolean execute(@NotNull Params queryParameters, @NotNull Processor<? super Result> consumer) {
    boolean[] stopped = {false};
    processQuery(queryParameters, r -> {
      if (stopped[0]) return false;
      if (!consumer.process(r)) stopped[0] = true;
      return !stopped[0];
    });
    return !stopped[0];
  }

  public abstract void processQuery(@NotNull Params queryParameters, @NotNull Processor<? super Result> consumer);
}
