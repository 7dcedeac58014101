// Stand-in for the host platform's MemberChooser: a dialog with a tree of members (each under its parent node) to choose
// from. The tree is built here; the chosen members are those selected in it.
package com.intellij.ide.util;

import com.intellij.codeInsight.generation.ClassMember;
import com.intellij.codeInsight.generation.MemberChooserObject;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MemberChooser<T extends ClassMember> extends DialogWrapper {
  protected T[] myElements;
  protected JTree myTree;
  protected @Nullable List<T> mySelectedElements;

  public MemberChooser(T[] elements, boolean allowEmptySelection, boolean allowMultiSelection, @Nullable Project project,
                       @Nullable JComponent headerPanel, JComponent[] optionControls) {
    // The stub ignores allowEmptySelection, allowMultiSelection, headerPanel and optionControls,
    // and its default JTree always allows several selections, unlike the platform's MemberChooser,
    // which sets single or multiple selection from allowMultiSelection and shows the header and
    // option controls.
    super(project, true);
    myElements = elements;
    DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    Map<String, DefaultMutableTreeNode> parents = new LinkedHashMap<>();
    for (T element : elements) {
      MemberChooserObject parent = element.getParentNodeDelegate();
      DefaultMutableTreeNode parentNode = parent == null ? root : parents.computeIfAbsent(parent.getText(), text -> {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(parent);
        root.add(node);
        return node;
      });
      parentNode.add(new DefaultMutableTreeNode(element));
    }
    myTree = new JTree(root);
    myTree.addTreeSelectionListener(e -> {
      List<T> selected = new ArrayList<>();
      TreePath[] paths = myTree.getSelectionPaths();
      for (TreePath path : paths == null ? new TreePath[0] : paths) {
        Object value = ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
        for (T element : myElements) {
          if (element == value) selected.add(element);
        }
      }
      mySelectedElements = selected;
    });
    init();
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    return new JScrollPane(myTree);
  }

  /** The chosen members; null when none was chosen. */
  public @Nullable List<T> getSelectedElements() {
    return mySelectedElements;
  }
}
