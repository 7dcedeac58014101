// Stand-in for the host platform's XNavigatable: receives the place a debugger value is declared at.
package com.intellij.xdebugger.frame;

import com.intellij.xdebugger.XSourcePosition;
import org.jetbrains.annotations.Nullable;

public interface XNavigatable {
  void setSourcePosition(@Nullable XSourcePosition sourcePosition);
}
