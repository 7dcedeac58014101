package com.jetbrains.cidr.lang.daemon.clang.clangd.memory;

import com.intellij.util.messages.Topic;

/**
 * Told the memory clangd uses and the limit, both in bytes.
 */
public interface ClangMemoryUsageWatchDogListener {
  Topic<ClangMemoryUsageWatchDogListener> TOPIC =
    new Topic<>(ClangMemoryUsageWatchDogListener.class.getSimpleName(), ClangMemoryUsageWatchDogListener.class);

  default void onUsedMemoryChanged(long usedMemory) {
  }

  default void onMaxMemoryChanged(long maxMemory) {
  }
}
