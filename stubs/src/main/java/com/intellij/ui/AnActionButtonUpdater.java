// Stand-in for the host platform's AnActionButtonUpdater: decides whether a toolbar button is enabled.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.AnActionEvent;
import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface AnActionButtonUpdater {
  boolean isEnabled(@NotNull AnActionEvent e);
}
