/*
 * Callbacks for clangd server lifecycle, message traffic, memory reports and indexing progress;
 * each method has an empty default, so implementers override only what they need.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import java.util.List;
import com.intellij.util.messages.Topic;

import org.jetbrains.annotations.NotNull;

public interface ClangServerListener {
  /**
   * Named after the interface's simple name; subscribers connect to this message bus topic,
   * publishers call the methods on its publisher.
   */
  Topic<ClangServerListener> TOPIC = new Topic<>(ClangServerListener.class.getSimpleName(), ClangServerListener.class);

  default void onServerRunning() {}

  default void onServerFailure() {}

  default void onServerShutDown() {}

  default void onMessage(@NotNull String line, boolean fromClangd) {}

  default void onMemoryUsageInfoReceived(@NotNull ClangMemoryUsageInfo info) {}

  default void onIndexingStarted(@NotNull ClangdIndexingTaskId taskId) {}

  default void onIndexingProgress(int percentage, @NotNull String message) {}

  default void onIndexingFinished(@NotNull List<String> deletedSymbolsPaths, @NotNull String symbolsDirPath) {}

  default void onIndexingCanceled() {}

  default void onIndexingMessage(@NotNull String message) {}
}
