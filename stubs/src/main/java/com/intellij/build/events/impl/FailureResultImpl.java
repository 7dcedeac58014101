// Stand-in for the host platform's build FailureResultImpl: a failed build event with its message and cause.
package com.intellij.build.events.impl;

import java.util.List;
import org.jetbrains.annotations.NotNull;
import com.intellij.build.events.Failure;
import com.intellij.build.events.EventResult;
import org.jetbrains.annotations.Nullable;

public class FailureResultImpl implements EventResult {
  private final String myMessage;
  private final Throwable myError;

  /**
   * Failures stay empty here for a message or error; the platform's result records them as one
   * failure.
   */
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

  private List<Failure> myFailures = List.of();

  public FailureResultImpl(@Nullable Throwable error) {
    this(error == null ? null : error.getMessage(), error);
  }

  public FailureResultImpl(@NotNull List<? extends Failure> failures) {
    this(null, null);
    myFailures = List.copyOf(failures);
  }

  public @NotNull List<Failure> getFailures() {
    return myFailures;
  }
}
