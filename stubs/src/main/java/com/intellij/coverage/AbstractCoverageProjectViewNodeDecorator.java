// Stand-in for the host platform's AbstractCoverageProjectViewNodeDecorator: the base of the decorators that show coverage texts on project-view and dependency nodes.
package com.intellij.coverage;

import com.intellij.ide.projectView.ProjectViewNodeDecorator;
import com.intellij.openapi.project.Project;
import com.intellij.packageDependencies.ui.PackageDependenciesNode;
import com.intellij.ui.ColoredTreeCellRenderer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractCoverageProjectViewNodeDecorator implements ProjectViewNodeDecorator {
  protected AbstractCoverageProjectViewNodeDecorator(@NotNull Project project) {
  }

  protected static @Nullable CoverageDataManager getCoverageDataManager(@NotNull Project project) {
    return CoverageDataManager.getInstance(project);
  }

  public abstract void decorate(PackageDependenciesNode node, ColoredTreeCellRenderer cellRenderer);
}
