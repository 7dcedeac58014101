// Stand-in for the host platform's external-system ModuleData: an external module's id, owner and name.
package com.intellij.openapi.externalSystem.model.project;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import org.jetbrains.annotations.NotNull;

public class ModuleData {
  private final String myId;
  private final ProjectSystemId myOwner;
  private final String myExternalName;

  public ModuleData(@NotNull String id, @NotNull ProjectSystemId owner, @NotNull String externalName) {
    myId = id;
    myOwner = owner;
    myExternalName = externalName;
  }

  public @NotNull String getId() {
    return myId;
  }

  public @NotNull ProjectSystemId getOwner() {
    return myOwner;
  }

  public @NotNull String getExternalName() {
    return myExternalName;
  }
}
