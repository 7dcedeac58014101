// Stand-in for the host platform's XValueNodeImpl: a node of the debugger's variables tree showing one value.
package com.intellij.xdebugger.impl.ui.tree.nodes;

import com.intellij.xdebugger.frame.XFullValueEvaluator;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.XValueNode;
import com.intellij.xdebugger.frame.XValuePlace;
import com.intellij.xdebugger.frame.presentation.XValuePresentation;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public class XValueNodeImpl implements XValueNode {
  private final @NotNull XValue myValue;
  private final @Nullable String myName;

  /** As the host's node does when it is made, the value computes its presentation in it. */
  public XValueNodeImpl(@NotNull XValue value, @Nullable String name) {
    myValue = value;
    myName = name;
    value.computePresentation(this, XValuePlace.TREE);
  }

  public @NotNull XValue getValueContainer() {
    return myValue;
  }

  public @Nullable String getName() {
    return myName;
  }

  /** No tree draws the node here. */
  @Override
  public void setPresentation(@Nullable Icon icon, @Nullable String type, @NotNull String value, boolean hasChildren) {
  }

  @Override
  public void setPresentation(@Nullable Icon icon, @NotNull XValuePresentation presentation, boolean hasChildren) {
  }

  @Override
  public void setFullValueEvaluator(@NotNull XFullValueEvaluator fullValueEvaluator) {
  }
}
