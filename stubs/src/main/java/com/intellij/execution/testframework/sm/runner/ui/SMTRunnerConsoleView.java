// Stand-in for the host platform's SMTRunnerConsoleView: the test run console, a results view beside a plain console.
package com.intellij.execution.testframework.sm.runner.ui;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleView;
import org.jetbrains.annotations.NotNull;

public class SMTRunnerConsoleView implements ConsoleView, com.intellij.openapi.ui.ComponentContainer {
  private final SMTestRunnerResultsForm myResultsViewer = new SMTestRunnerResultsForm();
  private final ConsoleView myConsole = new ConsoleViewImpl();
  private final com.intellij.execution.testframework.TestConsoleProperties myProperties;

  public SMTRunnerConsoleView() {
    this(null);
  }

  public SMTRunnerConsoleView(com.intellij.execution.testframework.TestConsoleProperties consoleProperties) {
    myProperties = consoleProperties;
  }

  public com.intellij.execution.testframework.TestConsoleProperties getProperties() {
    return myProperties;
  }

  public @NotNull SMTestRunnerResultsForm getResultsViewer() {
    return myResultsViewer;
  }

  public @NotNull ConsoleView getConsole() {
    return myConsole;
  }

  @Override
  public void dispose() {
  }

  @Override
  public @NotNull javax.swing.JComponent getComponent() {
    return myConsole.getComponent();
  }

  @Override
  public javax.swing.JComponent getPreferredFocusableComponent() {
    return getComponent();
  }
}
