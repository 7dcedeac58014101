// Stand-in for the host platform's FailureResult: an operation that failed.
package com.intellij.openapi.externalSystem.model.task.event;

import java.util.List;

public interface FailureResult extends OperationResult {
  List<? extends Failure> getFailures();
}
