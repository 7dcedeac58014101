// Stand-in for the host platform's ProgressIndicatorProvider: the progress indicator of the current thread.
package com.intellij.openapi.progress;

import org.jetbrains.annotations.Nullable;

public final class ProgressIndicatorProvider {
  private ProgressIndicatorProvider() {
  }

  public static @Nullable ProgressIndicator getGlobalProgressIndicator() {
    return ProgressManager.getInstance().getProgressIndicator();
  }
}
