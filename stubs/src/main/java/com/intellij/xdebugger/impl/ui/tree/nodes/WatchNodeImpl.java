// Stand-in for the host platform's WatchNodeImpl: a node of the debugger tree that evaluates one watched expression.
package com.intellij.xdebugger.impl.ui.tree.nodes;

import com.intellij.xdebugger.XExpression;
import org.jetbrains.annotations.NotNull;

import javax.swing.tree.DefaultMutableTreeNode;

public class WatchNodeImpl extends DefaultMutableTreeNode {
  private final @NotNull XExpression myExpression;

  public WatchNodeImpl(@NotNull XExpression expression) {
    super(expression.getExpression());
    myExpression = expression;
  }

  public @NotNull XExpression getExpression() {
    return myExpression;
  }
}
