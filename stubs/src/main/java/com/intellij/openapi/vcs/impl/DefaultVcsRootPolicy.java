// Stand-in for the host platform's DefaultVcsRootPolicy: the project service that names the folders put under version control by default.
package com.intellij.openapi.vcs.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public abstract class DefaultVcsRootPolicy {
  protected final @NotNull Project myProject;

  protected DefaultVcsRootPolicy(@NotNull Project project) {
    myProject = project;
  }

  public abstract @NotNull Collection<VirtualFile> getDefaultVcsRoots();

  public abstract @Nls String getProjectConfigurationMessage();

  /** Asks for the version-control mappings to be worked out again; there is no version control here to map. */
  protected void scheduleMappedRootsUpdate() {
  }
}
