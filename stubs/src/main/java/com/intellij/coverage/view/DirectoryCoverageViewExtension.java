// Stand-in for the host platform's DirectoryCoverageViewExtension: a coverage view over the
// project's directories; the nodes a running IDE would build are not built.
package com.intellij.coverage.view;

import com.intellij.coverage.CoverageAnnotator;
import com.intellij.coverage.CoverageSuitesBundle;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class DirectoryCoverageViewExtension extends CoverageViewExtension {
  protected final CoverageAnnotator myAnnotator;

  public DirectoryCoverageViewExtension(@NotNull Project project, @NotNull CoverageAnnotator annotator,
                                        @NotNull CoverageSuitesBundle suitesBundle, @NotNull CoverageViewManager.StateBean stateBean) {
    super(project, suitesBundle, stateBean);
    myAnnotator = annotator;
  }

  public @NotNull List<AbstractTreeNode<?>> getChildrenNodes(@Nullable AbstractTreeNode<?> node) {
    return node == null ? new ArrayList<>() : new ArrayList<>(node.getChildren());
  }
}
