// Stand-in for the host platform's XValueContainer: a node of the debugger's variables tree.
package com.intellij.xdebugger.frame;

public abstract class XValueContainer {

  /** Adds the container's children to the node; it has none by default. */
  public void computeChildren(@org.jetbrains.annotations.NotNull XCompositeNode node) {
    node.addChildren(XValueChildrenList.EMPTY, true);
  }
}
