// Stand-in for the host platform's WriteIntentReadAction: runs a computation under the write-intent lock; with no locks here, at once.
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;
import org.jetbrains.annotations.NotNull;

public final class WriteIntentReadAction {
  private WriteIntentReadAction() {
  }

  public static <T, E extends Throwable> T compute(@NotNull ThrowableComputable<T, E> computable) throws E {
    return computable.compute();
  }
}
