// Stand-in for the host platform's ProjectTreeStructure: the structure of a project view pane, from the root node it creates.
package com.intellij.ide.projectView.impl;

import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ProjectTreeStructure extends ProjectAbstractTreeStructureBase implements ViewSettings {
  private final Project myProject;
  private AbstractTreeNode<?> myRoot;

  protected ProjectTreeStructure(@NotNull Project project, @NotNull String paneId) {
    myProject = project;
  }

  protected abstract AbstractTreeNode createRoot(@NotNull Project project, @NotNull ViewSettings settings);

  @Override
  public @Nullable AbstractTreeNode<?> getRootElement() {
    if (myRoot == null) myRoot = createRoot(myProject, this);
    return myRoot;
  }
}
