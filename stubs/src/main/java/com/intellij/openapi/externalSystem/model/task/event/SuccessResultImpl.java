// Stand-in for the host platform's SuccessResultImpl: keeps the times and up-to-date flag given.
package com.intellij.openapi.externalSystem.model.task.event;

public class SuccessResultImpl extends DefaultOperationResult implements SuccessResult {
  private final boolean upToDate;

  public SuccessResultImpl(long startTime, long endTime, boolean isUpToDate) {
    super(startTime, endTime);
    this.upToDate = isUpToDate;
  }

  @Override
  public boolean isUpToDate() {
    return upToDate;
  }
}
