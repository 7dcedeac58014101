// Stand-in for the host platform's DefaultOperationResult: keeps the times given.
package com.intellij.openapi.externalSystem.model.task.event;

public class DefaultOperationResult implements OperationResult {
  private final long startTime;
  private final long endTime;

  public DefaultOperationResult(long startTime, long endTime) {
    this.startTime = startTime;
    this.endTime = endTime;
  }

  @Override
  public long getStartTime() {
    return startTime;
  }

  @Override
  public long getEndTime() {
    return endTime;
  }
}
