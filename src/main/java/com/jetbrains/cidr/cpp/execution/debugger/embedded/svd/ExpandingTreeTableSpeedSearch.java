package com.jetbrains.cidr.cpp.execution.debugger.embedded.svd;

import com.intellij.ui.TreeTableSpeedSearch;
import com.intellij.ui.treeStructure.treetable.TreeTable;
import com.intellij.util.containers.Convertor;
import com.intellij.util.ui.tree.TreeUtil;

import java.util.ArrayList;

import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of {@link TreeTableSpeedSearch} which searches all tree paths of the
 * {@link TreeTable} and expands the parent of the element selected with the speed search.
 */
class ExpandingTreeTableSpeedSearch extends TreeTableSpeedSearch {
  ExpandingTreeTableSpeedSearch(@NotNull TreeTable treeTable,
                                @NotNull Convertor<? super TreePath, String> toStringConvertor) {
    super(treeTable, toStringConvertor);
  }

  @Override
  protected Object @NotNull [] getAllElements() {
    ArrayList<Object> objects = new ArrayList<>();
    // Collects TreePath objects, which selectElement casts back, so this must keep yielding paths.
    // Collapsed nodes are included, so they are searchable too.
    TreeUtil.treePathTraverser(getComponent().getTree()).forEach(objects::add);
    return objects.toArray();
  }

  @Override
  protected void selectElement(Object element, String selectedText) {
    TreePath treePath = (TreePath)element;
    // make the found element visible by expanding its parent
    getComponent().getTree().expandPath(treePath.getParentPath());
    // The parent must be expanded before selecting, or the found node has no visible row. For the
    // root, getParentPath is null, which JTree.expandPath ignores.
    super.selectElement(element, selectedText);
  }
}
