// Stand-in for the host platform's ProjectManagerListener: told when projects open and close.
package com.intellij.openapi.project;

import org.jetbrains.annotations.NotNull;

public interface ProjectManagerListener {
  default void projectOpened(@NotNull Project project) {
  }

  default void projectClosing(@NotNull Project project) {
  }

  default void projectClosed(@NotNull Project project) {
  }
}
