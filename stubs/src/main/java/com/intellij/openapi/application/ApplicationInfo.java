// Stand-in for the host platform's ApplicationInfo: the running product's name and version.
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ApplicationInfo {
  /** The running product's, registered as an application service; null outside a running product. */
  public static @Nullable ApplicationInfo getInstance() {
    Application application = ApplicationManager.getApplication();
    return application == null ? null : application.getService(ApplicationInfo.class);
  }

  /** MAJOR.MINOR, e.g. 2023.1. */
  public @NotNull String getShortVersion() {
    return getMajorVersion() + "." + getMinorVersion();
  }

  public abstract @NotNull String getMajorVersion();

  public abstract @NotNull String getMinorVersion();
}
