// Stand-in for the host platform's ProjectViewProjectNode: the root node of the project view; without a project view it lists no children.
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;

public class ProjectViewProjectNode extends com.intellij.ide.projectView.ProjectViewNode<Project> {
  public ProjectViewProjectNode(@NotNull Project project, @Nullable ViewSettings viewSettings) {
    super(project, project, viewSettings);
  }

  @Override
  public @NotNull Collection<? extends AbstractTreeNode<?>> getChildren() {
    return List.of();
  }
}
