// Stand-in for the host platform's ProjectViewPane: the project view's "Project" pane, a tree of the structure it creates.
package com.intellij.ide.projectView.impl;

import com.intellij.ide.SelectInTarget;
import com.intellij.ide.impl.ProjectViewSelectInPaneTarget;
import com.intellij.ide.util.treeView.AbstractTreeBuilder;
import com.intellij.ide.util.treeView.AbstractTreeUpdater;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class ProjectViewPane extends AbstractProjectViewPane {
  public static final String ID = "ProjectPane";

  public ProjectViewPane(@NotNull Project project) {
    super(project);
  }

  @Override
  public @NotNull String getTitle() {
    return "Project";
  }

  @Override
  public @NotNull Icon getIcon() {
    return com.intellij.icons.AllIcons.Nodes.IdeaProject;
  }

  @Override
  public @NotNull String getId() {
    return ID;
  }

  @Override
  public int getWeight() {
    return 0;
  }

  public boolean supportsManualOrder() {
    return false;
  }

  protected @NotNull String getManualOrderOptionText() {
    return "";
  }

  /** The tree of the structure's root node. */
  @Override
  public @NotNull JComponent createComponent() {
    myTree = createTree(createModel());
    return new JScrollPane(myTree);
  }

  /** Shows the structure's root again. */
  public void updateFromRoot(boolean restoreExpandedPaths) {
    // restoreExpandedPaths is ignored here and a fresh model replaces the old one, so expanded
    // nodes collapse, while the platform pane can restore them.
    if (myTree != null) myTree.setModel(createModel());
  }

  private DefaultTreeModel createModel() {
    return new DefaultTreeModel(new DefaultMutableTreeNode(createStructure().getRootElement()));
  }

  /** The module tree is not stood in: the plain pane's structure has no root node. */
  protected @NotNull ProjectAbstractTreeStructureBase createStructure() {
    return new ProjectTreeStructure(myProject, getId()) {
      @Override
      protected com.intellij.ide.util.treeView.AbstractTreeNode createRoot(@NotNull Project project, @NotNull com.intellij.ide.projectView.ViewSettings settings) {
        // The root is always null in this stub, so the tree shows one empty node instead of the
        // platform's tree of modules and files.
        return null;
      }
    };
  }

  protected @NotNull ProjectViewTree createTree(@NotNull DefaultTreeModel treeModel) {
    return new ProjectViewTree(treeModel);
  }

  protected @NotNull AbstractTreeUpdater createTreeUpdater(@NotNull AbstractTreeBuilder treeBuilder) {
    return new AbstractTreeUpdater(treeBuilder) {};
  }

  @Override
  public @NotNull SelectInTarget createSelectInTarget() {
    return new ProjectViewSelectInPaneTarget(myProject, this, true);
  }
}
