package com.jetbrains.cidr.lang.daemon.clang.clangd.memory;

/**
 * Watches the memory the clangd server uses and restarts it past the limit.
 */
public interface ClangMemoryUsageWatchDog {
  /**
   * The limit in bytes; 0 or less when there is none.
   */
  long getMaxMemory();

  /**
   * The average of the working sets the server reported, in bytes; 0 before the first report.
   */
  long getUsedAverageMemory();

  /**
   * The largest working set the server reported, in bytes; 0 before the first report.
   */
  long getUsedMaxMemory();

  /**
   * The working set of the last report, in bytes; 0 before the first report and after the server
   * failed or shut down.
   */
  long getCurrentMemory();
}
