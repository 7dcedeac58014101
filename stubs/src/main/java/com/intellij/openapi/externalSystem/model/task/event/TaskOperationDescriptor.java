// Stand-in for the host platform's TaskOperationDescriptor: describes a task operation.
package com.intellij.openapi.externalSystem.model.task.event;

public interface TaskOperationDescriptor extends OperationDescriptor {
  String getTaskName();
}
