// Stand-in for the host platform's DumbModeAccessType: which index data a computation may read while indexes are built.
package com.intellij.util.indexing;

import com.intellij.openapi.util.ThrowableComputable;
import org.jetbrains.annotations.NotNull;

public enum DumbModeAccessType {
  RELIABLE_DATA_ONLY,
  RAW_INDEX_DATA_ACCEPTABLE;

  /** Runs the computation; this host is never in dumb mode. */
  public <T, E extends Throwable> T ignoreDumbMode(@NotNull ThrowableComputable<T, E> computable) throws E {
    return computable.compute();
  }
}
