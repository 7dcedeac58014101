// Stand-in for the host platform's external system Failure: a message, description and causes.
package com.intellij.openapi.externalSystem.model.task.event;

import java.io.Serializable;
import java.util.List;

public interface Failure extends Serializable {
  String getMessage();

  String getDescription();

  List<? extends Failure> getCauses();
}
