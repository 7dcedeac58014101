// Stand-in for the host platform's SensitiveProgressWrapper: an indicator that is cancelled when its original is.
package com.intellij.concurrency;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.util.AbstractProgressIndicatorExBase;
import org.jetbrains.annotations.NotNull;

public class SensitiveProgressWrapper extends AbstractProgressIndicatorExBase {
  private final ProgressIndicator myOriginal;

  public SensitiveProgressWrapper(@NotNull ProgressIndicator original) {
    myOriginal = original;
  }

  public @NotNull ProgressIndicator getOriginalProgressIndicator() {
    return myOriginal;
  }

  @Override
  public boolean isCanceled() {
    return super.isCanceled() || myOriginal.isCanceled();
  }
}
