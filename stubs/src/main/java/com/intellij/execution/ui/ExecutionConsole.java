// Stand-in for the host platform's ExecutionConsole: the console a run shows its output in.
package com.intellij.execution.ui;

import com.intellij.openapi.Disposable;

public interface ExecutionConsole extends Disposable {
}
