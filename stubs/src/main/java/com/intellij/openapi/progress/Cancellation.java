// Stand-in for the host platform's Cancellation: the coroutine job the current thread works for (none here outside coroutines).
package com.intellij.openapi.progress;

import kotlinx.coroutines.Job;
import org.jetbrains.annotations.Nullable;

public final class Cancellation {
  private Cancellation() {
  }

  public static @Nullable Job currentJob() {
    return null;
  }
}
