// Stand-in for the host platform's ProjectViewNode: a project-view node, which may stand for a file.
package com.intellij.ide.projectView;

import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ProjectViewNode<Value> extends AbstractTreeNode<Value> {
  private final ViewSettings mySettings;

  protected ProjectViewNode(Project project, @NotNull Value value, @Nullable ViewSettings viewSettings) {
    super(project, value);
    mySettings = viewSettings;
  }

  public @Nullable VirtualFile getVirtualFile() {
    return null;
  }

  public final @Nullable ViewSettings getSettings() {
    return mySettings;
  }
}
