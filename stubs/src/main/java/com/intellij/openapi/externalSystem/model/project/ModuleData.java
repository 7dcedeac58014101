// Stand-in for the host platform's external-system ModuleData: an external module's id, owner, type, names and paths.
package com.intellij.openapi.externalSystem.model.project;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import org.jetbrains.annotations.NotNull;

public class ModuleData extends AbstractExternalEntityData implements ExternalConfigPathAware {
  private final String myId;
  private final String myModuleTypeId;
  private final String myInternalName;
  private final String myModuleFileDirectoryPath;
  private final String myLinkedExternalProjectPath;

  public ModuleData(@NotNull String id, @NotNull ProjectSystemId owner, @NotNull String moduleTypeId, @NotNull String internalName,
                    @NotNull String moduleFileDirectoryPath, @NotNull String externalConfigPath) {
    super(owner);
    myId = id;
    myModuleTypeId = moduleTypeId;
    myInternalName = internalName;
    myModuleFileDirectoryPath = moduleFileDirectoryPath;
    myLinkedExternalProjectPath = externalConfigPath;
  }

  public @NotNull String getId() {
    return myId;
  }

  public @NotNull String getModuleTypeId() {
    return myModuleTypeId;
  }

  public @NotNull String getInternalName() {
    return myInternalName;
  }

  public @NotNull String getModuleFileDirectoryPath() {
    return myModuleFileDirectoryPath;
  }

  @Override
  public @NotNull String getLinkedExternalProjectPath() {
    return myLinkedExternalProjectPath;
  }
}
