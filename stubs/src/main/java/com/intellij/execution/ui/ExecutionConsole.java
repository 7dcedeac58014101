// Stand-in for the host platform's ExecutionConsole: the console a run shows its output in.
package com.intellij.execution.ui;

import com.intellij.openapi.Disposable;

public interface ExecutionConsole extends Disposable {

  /** The component that shows the console; the stand-in console shows nothing, so an empty panel. */
  default @org.jetbrains.annotations.NotNull javax.swing.JComponent getComponent() {
    return new javax.swing.JPanel();
  }
}
