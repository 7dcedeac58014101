// Stand-in for the host platform's XDebuggerTreeActionBase: an action on the selected node of the debugger's variables tree.
package com.intellij.xdebugger.impl.ui.tree.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XDebuggerTreeActionBase extends AnAction {
  /** The selected value node; the variables tree puts it in the data context. */
  public static final DataKey<XValueNodeImpl> SELECTED_NODE = DataKey.create("xdebugger.tree.selectedValueNode");

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    XValueNodeImpl node = getSelectedNode(e.getDataContext());
    if (node != null) {
      String name = node.getName();
      if (name != null) perform(node, name, e);
    }
  }

  protected abstract void perform(@NotNull XValueNodeImpl node, @NotNull String nodeName, @NotNull AnActionEvent e);

  protected boolean isEnabled(@NotNull XValueNodeImpl node, @NotNull AnActionEvent e) {
    return node.getName() != null;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    XValueNodeImpl node = getSelectedNode(e.getDataContext());
    e.getPresentation().setEnabled(node != null && isEnabled(node, e));
  }

  public static @Nullable XValueNodeImpl getSelectedNode(@NotNull DataContext dataContext) {
    return dataContext.getData(SELECTED_NODE);
  }
}
