// Stand-in for the host platform's XCompositeNode: a tree node that receives the children of a debugger value.
package com.intellij.xdebugger.frame;

import org.jetbrains.annotations.NotNull;

public interface XCompositeNode {
  void addChildren(@NotNull XValueChildrenList children, boolean last);

  void setErrorMessage(@NotNull String errorMessage);
}
