package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry;

import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;

/**
 * Told on the project's bus when the preamble or the clients figures of a clangd telemetry change.
 */
public interface ClangTelemetryListener {
  Topic<ClangTelemetryListener> TOPIC = new Topic<>(ClangTelemetryListener.class.getSimpleName(), ClangTelemetryListener.class);

  default void onPreambleTelemetry(@NotNull ClangTelemetry telemetry) {
  }

  default void onClientsTelemetry(@NotNull ClangTelemetry telemetry) {
  }
}
