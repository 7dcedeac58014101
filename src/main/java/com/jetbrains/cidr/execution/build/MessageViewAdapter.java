/*
 * Shows build messages in a view, nesting them under parent sections, closing finished sections
 * and unfolding warnings on request.
 */
package com.jetbrains.cidr.execution.build;

import com.intellij.pom.Navigatable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MessageViewAdapter {
  void addMessage(int category, @Nullable String path, @NotNull String message, @NotNull Navigatable navigatable);
  void addMessage(@NotNull BuildMessage message, @Nullable BuildMessage parent, boolean isSection);
  void closeSection(@NotNull BuildMessage message);
  void unfoldAllWarnings();
}
