// Stand-in for the host platform's ProgressIndicatorUtils: runs the action in place with the indicator; no write action ever waits here, so it always completes unless cancelled.
package com.intellij.openapi.progress.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import org.jetbrains.annotations.NotNull;

public final class ProgressIndicatorUtils {
  public static boolean runWithWriteActionPriority(@NotNull Runnable action, @NotNull ProgressIndicator progressIndicator) {
    try {
      ProgressManager.getInstance().runProcess(action, progressIndicator);
      return true;
    }
    catch (ProcessCanceledException e) {
      return false;
    }
  }

  public static boolean runInReadActionWithWriteActionPriority(@NotNull Runnable action, @NotNull ProgressIndicator progressIndicator) {
    return runWithWriteActionPriority(() -> ApplicationManager.getApplication().runReadAction(action), progressIndicator);
  }

  public static boolean runInReadActionWithWriteActionPriority(@NotNull Runnable action) {
    return runInReadActionWithWriteActionPriority(action, new com.intellij.openapi.progress.EmptyProgressIndicator());
  }
}
