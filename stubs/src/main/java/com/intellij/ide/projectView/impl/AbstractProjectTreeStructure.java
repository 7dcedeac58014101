// Stand-in for the host platform's AbstractProjectTreeStructure: the project view's tree of a project. The host's project
// view is not here, so the project is the root and only project-view nodes have children (their own).
package com.intellij.ide.projectView.impl;

import com.intellij.ide.projectView.TreeStructureProvider;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.ide.util.treeView.AbstractTreeStructure;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public abstract class AbstractProjectTreeStructure extends AbstractTreeStructure {
  private final Project myProject;

  protected AbstractProjectTreeStructure(@NotNull Project project) {
    myProject = project;
  }

  @Override
  public @NotNull Object getRootElement() {
    return myProject;
  }

  @Override
  public Object @NotNull [] getChildElements(@NotNull Object element) {
    return element instanceof AbstractTreeNode<?> node ? node.getChildren().toArray() : new Object[0];
  }

  public boolean isHideEmptyMiddlePackages() {
    return false;
  }

  public boolean isShowModules() {
    return true;
  }

  public boolean isShowScratchesAndConsoles() {
    return true;
  }

  public @Nullable List<TreeStructureProvider> getProviders() {
    return null;
  }
}
