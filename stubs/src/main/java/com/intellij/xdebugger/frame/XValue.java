// Stand-in for the host platform's XValue: a value shown in the debugger's variables tree.
package com.intellij.xdebugger.frame;

public abstract class XValue extends XValueContainer {
  /** Shows the value in the node; nothing is computed here without a debugger. */
  public void computePresentation(@org.jetbrains.annotations.NotNull XValueNode node, @org.jetbrains.annotations.NotNull XValuePlace place) {
  }

  /** The expression that evaluates to this value; none by default. */
  public @org.jetbrains.annotations.Nullable String getEvaluationExpression() {
    return null;
  }

  public boolean canNavigateToSource() {
    return false;
  }

  public boolean canNavigateToTypeSource() {
    return false;
  }

  /** Tells the navigatable where the value is declared; nothing by default. */
  public void computeSourcePosition(@org.jetbrains.annotations.NotNull XNavigatable navigatable) {
  }

  /** Whether the value has inline data to show in the editor; unsure by default. */
  public @org.jetbrains.annotations.NotNull com.intellij.util.ThreeState computeInlineDebuggerData(@org.jetbrains.annotations.NotNull XInlineDebuggerDataCallback callback) {
    return com.intellij.util.ThreeState.UNSURE;
  }
}
