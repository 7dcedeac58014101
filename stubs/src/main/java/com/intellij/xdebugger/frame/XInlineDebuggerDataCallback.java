// Stand-in for the host platform's XInlineDebuggerDataCallback: receives the places a value is shown inline at in the editor.
package com.intellij.xdebugger.frame;

public abstract class XInlineDebuggerDataCallback {
  /** Receives a place where the value is shown. */
  public abstract void computed(@org.jetbrains.annotations.Nullable com.intellij.xdebugger.XSourcePosition position);
}
