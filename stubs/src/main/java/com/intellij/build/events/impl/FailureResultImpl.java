// Stand-in for the host platform's build FailureResultImpl: a failed build event with its message and cause.
package com.intellij.build.events.impl;

import com.intellij.build.events.EventResult;
import org.jetbrains.annotations.Nullable;

public class FailureResultImpl implements EventResult {
  private final String myMessage;
  private final Throwable myError;

  public FailureResultImpl(@Nullable String message, @Nullable Throwable error) {
    myMessage = message;
    myError = error;
  }

  public @Nullable String getMessage() {
    return myMessage;
  }

  public @Nullable Throwable getError() {
    return myError;
  }
}
