// Stand-in for the host platform's ConsoleViewImpl: text is shown at once, so there are no pending requests.
package com.intellij.execution.impl;

import com.intellij.execution.ui.ConsoleView;

public class ConsoleViewImpl implements ConsoleView {
  public void waitAllRequests() {
  }

  @Override
  public void dispose() {
  }
}
