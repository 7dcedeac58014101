// Stand-in for the host platform's ProjectUtilCore: whether the project keeps imported settings outside .idea (never here).
package com.intellij.openapi.project;

import org.jetbrains.annotations.NotNull;

public final class ProjectUtilCore {
  private ProjectUtilCore() {
  }

  public static boolean isExternalStorageEnabled(@NotNull Project project) {
    return false;
  }
}
