// Stand-in for the host platform's ApplicationInfo: the running product's name and version.
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

public abstract class ApplicationInfo {
  public abstract @NotNull String getMajorVersion();

  public abstract @NotNull String getMinorVersion();
}
