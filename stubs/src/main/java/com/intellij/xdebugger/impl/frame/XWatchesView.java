// Stand-in for the host platform's XWatchesView: the view of the debugger's watch expressions.
package com.intellij.xdebugger.impl.frame;

import com.intellij.xdebugger.XExpression;
import org.jetbrains.annotations.NotNull;

public interface XWatchesView {
  void addWatchExpression(@NotNull XExpression expression, int index, boolean navigateToWatchNode);
}
