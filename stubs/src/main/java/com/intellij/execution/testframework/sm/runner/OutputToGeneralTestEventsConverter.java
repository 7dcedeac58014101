// Stand-in for the host platform's OutputToGeneralTestEventsConverter: turns a test process's output into test events for its processor.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.execution.testframework.TestConsoleProperties;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Key;
import jetbrains.buildServer.messages.serviceMessages.ServiceMessageVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OutputToGeneralTestEventsConverter implements Disposable {
  private final String myTestFrameworkName;
  private final TestConsoleProperties myConsoleProperties;
  private GeneralTestEventsProcessor myProcessor;
  private final Map<Key<?>, StringBuilder> myBuffers = new HashMap<>();
  private final ServiceMessageVisitor myVisitor = new ServiceMessageVisitor() { };
  /**
   * Messages are parsed with these two patterns instead of the TeamCity service message parser.
   */
  private static final Pattern MESSAGE = Pattern.compile("##teamcity\\[(\\w+)(.*)]\\s*", Pattern.DOTALL);
  private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)='((?:[^'|]|\\|.)*)'");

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

  /** Takes a piece of the process's output; each whole line goes on as test events, else to the processor as plain output. */
  public void process(@NotNull String text, @NotNull Key<?> outputType) {
    StringBuilder buffer = myBuffers.computeIfAbsent(outputType, k -> new StringBuilder()).append(text);
    for (int end = buffer.indexOf("\n"); end >= 0; end = buffer.indexOf("\n")) {
      String line = buffer.substring(0, end + 1);
      buffer.delete(0, end + 1);
      processConsistentText(line, outputType);
    }
  }

  protected void processConsistentText(@NotNull String text, @NotNull Key outputType) {
    try {
      if (!processServiceMessages(text, outputType, myVisitor) && myProcessor != null) myProcessor.onUncapturedOutput(text, outputType);
    }
    catch (Exception e) {
      if (myProcessor != null) myProcessor.onError(String.valueOf(e.getMessage()), null, false);
    }
  }

  /** Parses a "##teamcity[name key='value' ...]" line and hands its test event to the processor; false for other text. */
  protected boolean processServiceMessages(@Nullable String text, @Nullable Key<?> outputType, @Nullable ServiceMessageVisitor visitor) throws Exception {
    Matcher message = text == null ? null : MESSAGE.matcher(text);
    if (message == null || !message.matches()) return false;
    Map<String, String> attributes = new HashMap<>();
    for (Matcher attribute = ATTRIBUTE.matcher(message.group(2)); attribute.find(); ) {
      // Only |n and |r are decoded; any other bar pair keeps just its second character, so the |x,
      // |l, |p and |0x escapes of the format are not restored as in the platform.
      attributes.put(attribute.group(1), attribute.group(2).replaceAll("\\|n", "\n").replaceAll("\\|r", "\r").replaceAll("\\|(.)", "$1"));
    }
    GeneralTestEventsProcessor processor = myProcessor;
    if (processor == null) return true;
    String name = attributes.getOrDefault("name", "");
    String nodeId = attributes.get("nodeId");
    switch (message.group(1)) {
      case "testSuiteStarted" -> processor.onSuiteStarted(name, nodeId, attributes.get("parentNodeId"), attributes.get("locationHint"));
      case "testSuiteFinished" -> processor.onSuiteFinished(name, nodeId);
      case "testStarted" -> processor.onTestStarted(name, nodeId, attributes.get("parentNodeId"), attributes.get("locationHint"));
      case "testFailed" -> processor.onTestFailure(name, nodeId, attributes.getOrDefault("message", ""));
      case "testIgnored" -> processor.onTestIgnored(name, nodeId);
      case "testFinished" -> processor.onTestFinished(name, nodeId);
      case "testStdOut", "testStdErr" -> processor.onTestOutput(name, nodeId, attributes.getOrDefault("out", ""));
      // Other message names, such as testCount or testingStarted, are ignored here, though the
      // platform acts on them.
      default -> { }
    }
    return true;
  }

  /** Passes on the last unfinished lines once the process has ended. */
  public void flushBufferOnProcessTermination(int exitCode) {
    myBuffers.forEach((outputType, buffer) -> {
      if (!buffer.isEmpty()) processConsistentText(buffer.toString(), outputType);
      buffer.setLength(0);
    });
    if (myProcessor != null) myProcessor.onFinishTesting();
  }

  @Override
  public void dispose() {
    setProcessor(null);
  }
}
