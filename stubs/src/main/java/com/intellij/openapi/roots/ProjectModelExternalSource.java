// Stand-in for the host platform's ProjectModelExternalSource: the external system a project-model element was imported from.
package com.intellij.openapi.roots;

import org.jetbrains.annotations.NotNull;

public interface ProjectModelExternalSource {
  @NotNull String getDisplayName();

  @NotNull String getId();
}
