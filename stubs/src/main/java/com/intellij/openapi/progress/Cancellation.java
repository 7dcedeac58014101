// Stand-in for the host platform's Cancellation: runs code outside cancellation (here: runs it).
package com.intellij.openapi.progress;

import org.jetbrains.annotations.NotNull;

import java.util.function.Supplier;
import kotlinx.coroutines.Job;
import org.jetbrains.annotations.Nullable;

public final class Cancellation {
  private Cancellation() {
  }

  public static <T> T forceNonCancellableSectionInClassInitializer(@NotNull Supplier<T> computable) {
    return computable.get();
  }

  public static @Nullable Job currentJob() {
    return null;
  }

  /** Opens a section where the current work is not cancelled; closing the token ends it (here nothing is cancelled anyway). */
  public static @NotNull java.io.Closeable withNonCancelableSection() {
    return () -> { };
  }
}
