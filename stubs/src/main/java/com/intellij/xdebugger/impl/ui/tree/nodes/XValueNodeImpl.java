// Stand-in for the host platform's XValueNodeImpl: a node of the debugger's variables tree showing one value.
package com.intellij.xdebugger.impl.ui.tree.nodes;

import com.intellij.xdebugger.frame.XValue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XValueNodeImpl {
  private final @NotNull XValue myValue;
  private final @Nullable String myName;

  public XValueNodeImpl(@NotNull XValue value, @Nullable String name) {
    myValue = value;
    myName = name;
  }

  public @NotNull XValue getValueContainer() {
    return myValue;
  }

  public @Nullable String getName() {
    return myName;
  }
}
