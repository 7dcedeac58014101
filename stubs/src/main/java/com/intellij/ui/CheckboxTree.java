// Stand-in for the host platform's CheckboxTree: a tree of CheckedTreeNodes, each shown with a check box
// and the text its renderer gives.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import java.awt.BorderLayout;
import java.awt.Component;

public class CheckboxTree extends CheckboxTreeBase {
  public CheckboxTree(@NotNull CheckboxTreeCellRenderer cellRenderer, CheckedTreeNode root) {
    this(cellRenderer, root, new CheckPolicy(true, true, true, true));
  }

  public CheckboxTree(@NotNull CheckboxTreeCellRenderer cellRenderer, CheckedTreeNode root, @NotNull CheckPolicy checkPolicy) {
    super(root, checkPolicy);
    setCellRenderer(cellRenderer);
  }

  public abstract static class CheckboxTreeCellRenderer extends JPanel implements TreeCellRenderer {
    private final JCheckBox checkbox = new JCheckBox();
    private final ColoredTreeCellRenderer textRenderer = new ColoredTreeCellRenderer() {
      @Override
      public void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
                                        boolean hasFocus) {
      }
    };

    protected CheckboxTreeCellRenderer() {
      super(new BorderLayout());
      add(checkbox, BorderLayout.WEST);
      add(textRenderer, BorderLayout.CENTER);
    }

    @Override
    public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf,
                                                        int row, boolean hasFocus) {
      textRenderer.clear();
      // This stub copies only the checked state onto the box; the platform's renderer also shows
      // whether the node is enabled.
      if (value instanceof CheckedTreeNode node) checkbox.setSelected(node.isChecked());
      customizeRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
      return this;
    }

    public void customizeRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    }

    public @NotNull ColoredTreeCellRenderer getTextRenderer() {
      return textRenderer;
    }

    public @NotNull JCheckBox getCheckbox() {
      return checkbox;
    }
  }

  public boolean isShowsRootHandles() {
    return getShowsRootHandles();
  }
}
