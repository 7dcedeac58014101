// Stand-in for the host platform's ProcessIOExecutorService: the pool that reads and writes process streams.
package com.intellij.execution.process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ProcessIOExecutorService {
  public static final ExecutorService INSTANCE = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "Process I/O");
    thread.setDaemon(true);
    return thread;
  });

  private ProcessIOExecutorService() {
  }
}
