// Stand-in for the host platform's ConsoleView.
package com.intellij.execution.ui;

public interface ConsoleView extends ExecutionConsole {
}
