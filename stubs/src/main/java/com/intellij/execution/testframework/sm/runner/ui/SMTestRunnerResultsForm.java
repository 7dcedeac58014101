// Stand-in for the host platform's SMTestRunnerResultsForm: the results view with its tree root.
package com.intellij.execution.testframework.sm.runner.ui;

import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import org.jetbrains.annotations.NotNull;

public class SMTestRunnerResultsForm {
  private final SMTestProxy myRoot = new SMTestProxy("[root]", true, null);

  public @NotNull SMTestProxy getTestsRootNode() {
    return myRoot;
  }
}
