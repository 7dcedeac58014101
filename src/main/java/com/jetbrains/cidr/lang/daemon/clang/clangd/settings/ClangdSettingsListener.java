/*
 * Callback interface for clangd settings changes sent over the message bus. Each method has an
 * empty default, so an implementation overrides only the events it needs. ClangdSettings publishes
 * to TOPIC.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.settings;

import com.intellij.util.messages.Topic;

public interface ClangdSettingsListener {
  Topic<ClangdSettingsListener> TOPIC = new Topic<>(ClangdSettingsListener.class.getSimpleName(), ClangdSettingsListener.class);
  /**
   * Second topic of the same listener type, told apart by the UI suffix on its name.
   */
  Topic<ClangdSettingsListener> TOPIC_UI = new Topic<>(
    ClangdSettingsListener.class.getSimpleName() + "UI",
    ClangdSettingsListener.class
  );

  /**
   * Receives the new isClangdOn result after it flipped, not the raw clangdEnabled flag.
   */
  default void onClangdOnChanged(boolean value) {
  }

  default void onClangdShowErrorsChanged(boolean value) {
  }

  default void onClangTidyViaClangdChanged(boolean value) {
  }

  default void onNavigationViaClangdChanged(boolean value) {
  }

  default void onParameterInfoViaClangdChanged(boolean value) {
  }

  default void onFormatViaClangdChanged(boolean value) {
  }

  default void onCompletionTypeChanged(ClangdSettings.CompletionType completionType) {
  }

  default void onGlobalCompletionCacheChanged(boolean enabled) {
  }

  default void onClangdEnabled(boolean value) {
  }

  default void onClangdMessagesFiltersChanged(String value) {
  }

  default void onIndexerUseModulesChanged(boolean value) {
  }
}
