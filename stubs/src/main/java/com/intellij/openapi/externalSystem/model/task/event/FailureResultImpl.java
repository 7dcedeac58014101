// Stand-in for the host platform's FailureResultImpl: keeps the times and failures given.
package com.intellij.openapi.externalSystem.model.task.event;

import java.util.List;

public class FailureResultImpl extends DefaultOperationResult implements FailureResult {
  private final List<? extends Failure> failures;

  public FailureResultImpl(long startTime, long endTime, List<? extends Failure> failures) {
    super(startTime, endTime);
    this.failures = failures;
  }

  @Override
  public List<? extends Failure> getFailures() {
    return failures;
  }
}
