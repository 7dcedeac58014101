// Stand-in for the host platform's HierarchyBrowserBaseEx: a panel with one tree per hierarchy view of a base element.
package com.intellij.ide.hierarchy;

import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public abstract class HierarchyBrowserBaseEx extends JPanel implements HierarchyBrowser {
  protected final Project myProject;
  private PsiElement myHierarchyBase;
  private final Map<String, JTree> myTrees = new HashMap<>();
  private final DefaultActionGroup myToolbarGroup = new DefaultActionGroup();

  protected HierarchyBrowserBaseEx(@NotNull Project project, @NotNull PsiElement element) {
    super(new BorderLayout());
    myProject = project;
    setHierarchyBase(element);
    createTrees(myTrees);
    prependActions(myToolbarGroup);
  }

  protected void setHierarchyBase(@NotNull PsiElement element) {
    myHierarchyBase = element;
  }

  protected abstract @Nullable PsiElement getElementFromDescriptor(@NotNull HierarchyNodeDescriptor descriptor);

  protected abstract @NotNull String getPrevOccurenceActionNameImpl();

  protected abstract @NotNull String getNextOccurenceActionNameImpl();

  protected abstract @NotNull String getBrowserDataKey();

  protected abstract @NotNull String getActionPlace();

  protected abstract boolean isApplicableElement(@NotNull PsiElement element);

  protected abstract @Nullable Comparator<NodeDescriptor<?>> getComparator();

  protected abstract @Nullable HierarchyTreeStructure createHierarchyTreeStructure(@NotNull String typeName, @NotNull PsiElement element);

  protected abstract @Nullable JPanel createLegendPanel();

  protected abstract void createTrees(@NotNull Map<String, JTree> trees);

  protected abstract Map<String, Supplier<String>> getPresentableNameMap();

  /** Actions put first on the browser's toolbar. */
  protected void prependActions(@NotNull DefaultActionGroup actionGroup) {
  }

  protected @NotNull JTree createTree(boolean dndAware) {
    // The dndAware flag is ignored and a plain JTree is returned. The platform's tree adds speed
    // search and, when asked, drag and drop.
    return new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));
  }

  public @NotNull DefaultActionGroup getToolbarGroup() {
    return myToolbarGroup;
  }

  /**
   * Shows the view of the given type: its tree is filled from the view's structure, each node's
   * children in the browser's order; a node that repeats one of its ancestors is not expanded again.
   */
  public void changeView(@NotNull String typeName) {
    JTree tree = myTrees.get(typeName);
    if (tree == null || !isApplicableElement(myHierarchyBase)) return;
    HierarchyTreeStructure structure = createHierarchyTreeStructure(typeName, myHierarchyBase);
    if (structure == null) return;
    // The whole tree is built at once here, and every child is asked for right away. The platform
    // builds nodes lazily as they are expanded.
    tree.setModel(new DefaultTreeModel(buildNode(structure, structure.getBaseDescriptor(), new HashSet<>())));
    removeAll();
    add(new JScrollPane(tree), BorderLayout.CENTER);
  }

  private @NotNull DefaultMutableTreeNode buildNode(@NotNull HierarchyTreeStructure structure, @NotNull HierarchyNodeDescriptor descriptor,
                                                    @NotNull Set<PsiElement> ancestors) {
    DefaultMutableTreeNode node = new DefaultMutableTreeNode(descriptor);
    if (!ancestors.add(descriptor.getPsiElement())) return node;
    List<HierarchyNodeDescriptor> children = new ArrayList<>();
    for (Object child : structure.getChildElements(descriptor)) {
      children.add((HierarchyNodeDescriptor)child);
    }
    Comparator<NodeDescriptor<?>> comparator = getComparator();
    if (comparator != null) children.sort(comparator);
    for (HierarchyNodeDescriptor child : children) {
      node.add(buildNode(structure, child, ancestors));
    }
    ancestors.remove(descriptor.getPsiElement());
    return node;
  }
}
