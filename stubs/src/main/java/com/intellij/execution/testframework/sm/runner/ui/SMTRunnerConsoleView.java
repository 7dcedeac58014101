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

  /**
   * Shows the process's output and, with test console properties, builds the tree from it: their converter reads the
   * output line by line and hands the events to a processor that adds the nodes under the results root.
   */
  @Override
  public void attachToProcess(@NotNull com.intellij.execution.process.ProcessHandler processHandler) {
    myConsole.attachToProcess(processHandler);
    if (!(myProperties instanceof com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties properties)) return;
    com.intellij.execution.testframework.sm.runner.OutputToGeneralTestEventsConverter converter =
      properties.createTestEventsConverter(properties.getTestFrameworkName(), this);
    converter.setProcessor(new com.intellij.execution.testframework.sm.runner.GeneralToSMTRunnerEventsConvertor(myResultsViewer.getTestsRootNode()));
    processHandler.addProcessListener(new com.intellij.execution.process.ProcessListener() {
      @Override
      public void onTextAvailable(@NotNull com.intellij.execution.process.ProcessEvent event, @NotNull com.intellij.openapi.util.Key outputType) {
        converter.process(event.getText(), outputType);
      }

      @Override
      public void processTerminated(@NotNull com.intellij.execution.process.ProcessEvent event) {
        converter.flushBufferOnProcessTermination(event.getExitCode());
      }
    });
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
