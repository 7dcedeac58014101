package com.jetbrains.cidr.cpp;

import com.intellij.openapi.diagnostic.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

/**
 * The log of the C/C++ toolchain and project code.
 */
public final class CPPLog {
  public static final Logger LOG = Logger.getInstance("#com.jetbrains.cidr.cpp");

  private CPPLog() {
  }

  /** Records the version text a tool printed, at debug level. */
  public static void logReadVersion(@NotNull String toolName, @Nullable File executable, @Nullable String version) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(toolName + " version read from " + executable + ": " + version);
    }
  }
}
