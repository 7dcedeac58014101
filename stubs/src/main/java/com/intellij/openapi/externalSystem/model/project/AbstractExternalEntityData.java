// Stand-in for the host platform's AbstractExternalEntityData: external project data owned by one external system.
package com.intellij.openapi.externalSystem.model.project;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import org.jetbrains.annotations.NotNull;

import java.io.Serializable;

public abstract class AbstractExternalEntityData implements Serializable {
  private final ProjectSystemId myOwner;

  protected AbstractExternalEntityData(@NotNull ProjectSystemId owner) {
    myOwner = owner;
  }

  public @NotNull ProjectSystemId getOwner() {
    return myOwner;
  }
}
