// Stand-in for the host platform's XStackFrame: a frame of a suspended execution stack.
package com.intellij.xdebugger.frame;

import com.intellij.xdebugger.XSourcePosition;
import org.jetbrains.annotations.Nullable;

public abstract class XStackFrame extends XValueContainer {
  public @Nullable Object getEqualityObject() {
    return null;
  }

  public @Nullable XSourcePosition getSourcePosition() {
    return null;
  }

  /** The evaluator of expressions in this frame; none without a running debugger. */
  public @Nullable com.intellij.xdebugger.evaluation.XDebuggerEvaluator getEvaluator() {
    return null;
  }

  /** Shows the frame in the frames list; it shows nothing by default. */
  public void customizePresentation(@org.jetbrains.annotations.NotNull com.intellij.ui.ColoredTextContainer component) {
  }
}
