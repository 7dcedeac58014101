// Stand-in for the host platform's XValueNode: what a debugger value shows itself in (a tree node, a watch).
package com.intellij.xdebugger.frame;

import com.intellij.xdebugger.frame.presentation.XValuePresentation;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public interface XValueNode {
  void setPresentation(@Nullable Icon icon, @Nullable String type, @NotNull String value, boolean hasChildren);

  void setPresentation(@Nullable Icon icon, @NotNull XValuePresentation presentation, boolean hasChildren);

  void setFullValueEvaluator(@NotNull XFullValueEvaluator fullValueEvaluator);
}
