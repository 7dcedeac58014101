// Stand-in for the host platform's ProjectAbstractTreeStructureBase: the node structure a project view pane shows.
package com.intellij.ide.projectView.impl;

import com.intellij.ide.util.treeView.AbstractTreeNode;
import org.jetbrains.annotations.Nullable;

public abstract class ProjectAbstractTreeStructureBase {
  public abstract @Nullable AbstractTreeNode<?> getRootElement();
}
