// Stand-in for the host platform's AbstractProjectDataService: imports the data nodes of one key into the project.
package com.intellij.openapi.externalSystem.service.project.manage;

import com.intellij.openapi.externalSystem.model.Key;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractProjectDataService<E, I> {
  public abstract @NotNull Key<E> getTargetDataKey();
}
