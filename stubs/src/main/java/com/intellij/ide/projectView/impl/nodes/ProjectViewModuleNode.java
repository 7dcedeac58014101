// Stand-in for the host platform's ProjectViewModuleNode: the project-view node of a module; without a project view it lists no children.
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;

public class ProjectViewModuleNode extends AbstractTreeNode<Module> {
  public ProjectViewModuleNode(Project project, @NotNull Module value, @Nullable ViewSettings viewSettings) {
    super(project, value);
  }

  @Override
  public @NotNull Collection<? extends AbstractTreeNode<?>> getChildren() {
    return List.of();
  }
}
