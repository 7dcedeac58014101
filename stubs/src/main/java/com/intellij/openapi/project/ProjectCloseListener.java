// Stand-in for the host platform's ProjectCloseListener: told when a project is closing and closed.
package com.intellij.openapi.project;

import org.jetbrains.annotations.NotNull;

public interface ProjectCloseListener {
  default void projectClosing(@NotNull Project project) {
  }

  default void projectClosed(@NotNull Project project) {
  }
}
