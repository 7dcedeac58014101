// Stand-in for the host platform's ReadAction: runs the computation under read access.
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;

public final class ReadAction {
  private ReadAction() {
  }

  public static <T, E extends Throwable> T compute(ThrowableComputable<T, E> action) throws E {
    return ApplicationManager.getApplication().runReadAction(action);
  }

  public static void run(Runnable action) {
    ApplicationManager.getApplication().runReadAction(action);
  }
}
