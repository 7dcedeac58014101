// Stand-in for the host platform's SuccessResult.
package com.intellij.openapi.externalSystem.model.task.event;

public interface SuccessResult extends OperationResult {
  boolean isUpToDate();
}
