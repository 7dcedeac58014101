// Stand-in for the host platform's XValue: a value shown in the debugger's variables tree.
package com.intellij.xdebugger.frame;

public abstract class XValue extends XValueContainer {
  /** Shows the value in the node; nothing is computed here without a debugger. */
  public void computePresentation(@org.jetbrains.annotations.NotNull XValueNode node, @org.jetbrains.annotations.NotNull XValuePlace place) {
  }
}
