// Stand-in for the host platform's OutputToGeneralTestEventsConverter: turns a test process's output into test events for its processor.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.execution.testframework.TestConsoleProperties;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Key;
import jetbrains.buildServer.messages.serviceMessages.ServiceMessageVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OutputToGeneralTestEventsConverter implements Disposable {
  private final String myTestFrameworkName;
  private final TestConsoleProperties myConsoleProperties;
  private GeneralTestEventsProcessor myProcessor;

  public OutputToGeneralTestEventsConverter(@NotNull String testFrameworkName, @NotNull TestConsoleProperties consoleProperties) {
    myTestFrameworkName = testFrameworkName;
    myConsoleProperties = consoleProperties;
  }

  public void setProcessor(@Nullable GeneralTestEventsProcessor processor) {
    myProcessor = processor;
  }

  protected final @Nullable GeneralTestEventsProcessor getProcessor() {
    return myProcessor;
  }

  public @NotNull String getTestFrameworkName() {
    return myTestFrameworkName;
  }

  /** Service messages are not parsed here: the text is not taken as one. */
  protected boolean processServiceMessages(@Nullable String text, @Nullable Key<?> outputType, @NotNull ServiceMessageVisitor visitor) throws Exception {
    return false;
  }

  public void flushBufferOnProcessTermination(int exitCode) {
  }

  @Override
  public void dispose() {
    setProcessor(null);
  }
}
