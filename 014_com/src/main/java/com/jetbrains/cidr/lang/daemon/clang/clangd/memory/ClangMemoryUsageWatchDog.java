package com.jetbrains.cidr.lang.daemon.clang.clangd.memory;

/**
 * Watches the memory the clangd server uses and restarts it past the limit.
 */
public interface ClangMemoryUsageWatchDog {
  /**
   * The limit in bytes; 0 or less when there is none.
   */
  long getMaxMemory();
}
