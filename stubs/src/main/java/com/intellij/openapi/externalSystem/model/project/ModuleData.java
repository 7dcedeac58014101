// Stand-in for the host platform's external-system ModuleData: an external module's id, owner, name and linked project path.
package com.intellij.openapi.externalSystem.model.project;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import org.jetbrains.annotations.NotNull;

public class ModuleData extends AbstractExternalEntityData implements ExternalConfigPathAware {
  private final String myId;
  private final String myExternalName;
  private final String myLinkedExternalProjectPath;

  public ModuleData(@NotNull String id, @NotNull ProjectSystemId owner, @NotNull String externalName) {
    this(id, owner, externalName, "");
  }

  public ModuleData(@NotNull String id, @NotNull ProjectSystemId owner, @NotNull String externalName,
                    @NotNull String linkedExternalProjectPath) {
    super(owner);
    myId = id;
    myExternalName = externalName;
    myLinkedExternalProjectPath = linkedExternalProjectPath;
  }

  public @NotNull String getId() {
    return myId;
  }

  public @NotNull String getExternalName() {
    return myExternalName;
  }

  @Override
  public @NotNull String getLinkedExternalProjectPath() {
    return myLinkedExternalProjectPath;
  }
}
