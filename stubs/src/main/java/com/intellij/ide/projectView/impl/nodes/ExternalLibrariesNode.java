// Stand-in for the host platform's ExternalLibrariesNode: the project view's "External Libraries" node.
package com.intellij.ide.projectView.impl.nodes;

import com.intellij.ide.projectView.ProjectViewNode;
import com.intellij.ide.projectView.ViewSettings;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Collections;

public class ExternalLibrariesNode extends ProjectViewNode<String> {
  public ExternalLibrariesNode(@NotNull Project project, ViewSettings viewSettings) {
    super(project, "External Libraries", viewSettings);
  }

  /** The libraries of the project's modules; the stand-in project has none. */
  @Override
  public @NotNull Collection<? extends AbstractTreeNode<?>> getChildren() {
    return Collections.emptyList();
  }
}
