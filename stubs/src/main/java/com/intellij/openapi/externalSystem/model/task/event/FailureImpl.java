// Stand-in for the host platform's FailureImpl: keeps the message, description and causes given.
package com.intellij.openapi.externalSystem.model.task.event;

import java.util.List;

public class FailureImpl implements Failure {
  private final String message;
  private final String description;
  private final List<? extends Failure> causes;

  public FailureImpl(String message, String description, List<? extends Failure> causes) {
    this.message = message;
    this.description = description;
    this.causes = causes;
  }

  @Override
  public String getMessage() {
    return message;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public List<? extends Failure> getCauses() {
    return causes;
  }
}
