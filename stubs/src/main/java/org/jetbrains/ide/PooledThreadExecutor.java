// Stand-in for the host platform's PooledThreadExecutor: the application's shared thread pool.
package org.jetbrains.ide;

import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.concurrent.ExecutorService;

public final class PooledThreadExecutor {
  public static final ExecutorService INSTANCE = AppExecutorUtil.getAppExecutorService();

  private PooledThreadExecutor() {
  }
}
