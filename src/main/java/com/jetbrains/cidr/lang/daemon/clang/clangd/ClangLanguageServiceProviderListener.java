package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.intellij.util.messages.Topic;

import org.jetbrains.annotations.NotNull;

/**
 * Told on the project's bus when the provider has started a clangd language service and when it
 * has stopped one.
 */
public interface ClangLanguageServiceProviderListener {
  Topic<ClangLanguageServiceProviderListener> TOPIC =
    new Topic<>(ClangLanguageServiceProviderListener.class.getSimpleName(), ClangLanguageServiceProviderListener.class);

  default void onServiceStarted(@NotNull ClangLanguageService service) {
  }

  default void onServiceStopped(@NotNull ClangLanguageService service) {
  }
}
