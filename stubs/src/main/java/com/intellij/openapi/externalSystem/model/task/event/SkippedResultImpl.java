// Stand-in for the host platform's SkippedResultImpl: the result of a step that was skipped, with the times given.
package com.intellij.openapi.externalSystem.model.task.event;

public class SkippedResultImpl extends DefaultOperationResult {
  public SkippedResultImpl(long startTime, long endTime) {
    super(startTime, endTime);
  }
}
