/*
 * Turns a test runner's text output into test-tree events for the IDE. Stdout and stderr lines go
 * to the subclass's processLine, which uses parse to split each line into a tag and attributes.
 * The subclass can then feed ServiceMessageBuilders back through process, using the visitor saved
 * from the latest call. The name stack gives the current node id and location. On termination, the
 * saved final report and process-finished line are emitted before the parent flushes.
 */
package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ProcessOutputType;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.testframework.TestConsoleProperties;
import com.intellij.execution.testframework.sm.ServiceMessageBuilder;
import com.intellij.execution.testframework.sm.runner.GeneralTestEventsProcessor;
import com.intellij.execution.testframework.sm.runner.OutputToGeneralTestEventsConverter;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.util.containers.Stack;
import com.intellij.util.ui.UIUtil;

import java.util.List;
import java.util.Map;

import jetbrains.buildServer.messages.serviceMessages.ServiceMessageVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CidrFromTagInLineToGeneralTestEventsConverter<TAG> extends OutputToGeneralTestEventsConverter {
  protected final CidrTestEventProcessor myEventProcessor;
  /**
   * Set when a non-stdout, non-stderr line matches the process-finished pattern; sent as SYSTEM
   * output on termination instead of being handled at once.
   */
  protected volatile String myProcessFinishedMessage;
  /**
   * When non-null at termination, sent to the processor as STDERR output.
   */
  protected volatile String myFinalTestReport;
  protected final ExecutionConsole myConsole;
  /**
   * Each entry is one path segment below the root node; the stack order is the node id's segment
   * order.
   */
  protected final Stack<String> myTestNameStack = new Stack<>();
  protected final Stack<TestResult> myTestResultStack = new Stack<>();

  protected static final String ROOT_NODE_ID = "0";
  /**
   * Captured in processServiceMessages so that process can replay built messages with the same
   * visitor.
   */
  protected volatile @Nullable ServiceMessageVisitor myVisitor;

  public CidrFromTagInLineToGeneralTestEventsConverter(@NonNls @NotNull String testFrameworkName, @NotNull TestConsoleProperties consoleProperties,
                                                       @NotNull CidrTestEventProcessor eventProcessor, @NotNull ExecutionConsole console) {
    super(testFrameworkName, consoleProperties);
    myEventProcessor = eventProcessor;
    myConsole = console;
  }

  @Override
  public void setProcessor(@Nullable final GeneralTestEventsProcessor generalTestProcessor) {
    super.setProcessor(generalTestProcessor);
    if (generalTestProcessor != null) {
      // Runs only for a non-null processor, so subclasses can assume one is present when building
      // the tree.
      setupTestTree(generalTestProcessor);
    }
  }

  protected void setupTestTree(final @NotNull GeneralTestEventsProcessor generalTestProcessor) {

  }

  /**
   * Each builder is serialized and passed straight to the parent implementation, which bypasses
   * this class's override; otherwise the message would loop back into processLine. The first
   * failure logs only its message and skips the remaining builders.
   */
  protected void process(final @NotNull List<ServiceMessageBuilder> builders) {
    try {
      for (ServiceMessageBuilder each : builders) {
        //noinspection UnstableApiUsage
        super.processServiceMessages(each.toString(), ProcessOutputTypes.STDOUT, myVisitor);
      }
    } catch (Exception e) {
      CidrTestLog.LOG.error(e.getMessage());
    }
  }

  /**
   * Returns true when the text is consumed. Any stdout or stderr chunk goes to processLine, even
   * null text. For other output types, a finish-pattern line is stored and a lone newline is
   * dropped. Anything else returns false.
   */
  @Override
  protected boolean processServiceMessages(@NlsSafe @Nullable String text,
                                             @Nullable Key outputType,
                                             final @NotNull ServiceMessageVisitor visitor) {
    CidrOutputToGeneralTestEventsConverter.logOutput(text, outputType);
    // Stored before dispatch so processLine can call process with this visitor.
    myVisitor = visitor;
    if (outputType != null && (ProcessOutputType.isStdout(outputType) || ProcessOutputType.isStderr(outputType))) {
      processLine(outputType, text);
      return true;
    }
    if (text != null) {
      if (CidrOutputToGeneralTestEventsConverter.PROCESS_FINISHED_PATTERN.matcher(text).matches()) {
        myProcessFinishedMessage = text;
        return true;
      } else if (text.equals("\n")) {
        return true;
      }
    }
    return false;
  }

  protected abstract void processLine(Key outputType, @NlsSafe String text);

  @NotNull
  public abstract TagWithAttr<TAG> parse(@NotNull String line);

  protected static class TagWithAttr<TAG> {
    public TagWithAttr(@NotNull TAG tag, @NotNull Map<Attr, String> attrs) {
      myAttrs = attrs;
      myTag = tag;
    }

    @Nullable
    public String getAttr(Attr attr) {
      return myAttrs.get(attr);
    }

    @NotNull
    public TAG getTag() {
      return myTag;
    }

    final private Map<Attr, String> myAttrs;
    private final TAG myTag;
  }

  protected static final class TestResult {
    public boolean success = true;
    public int durationInMs = 0;

    /**
     * Success only stays true if every update succeeds; durations add up.
     */
    public void update(boolean newSuccess, long durationInMs) {
      success &= newSuccess;
      this.durationInMs += durationInMs;
    }

    private TestResult() {
    }

    public static TestResult create(boolean success, int durationInMs) {
      TestResult res = new TestResult();
      res.success = success;
      res.durationInMs = durationInMs;
      return res;
    }
  }

  public enum Attr {
    SOURCE_PATH, LINE_NUM, NAME, MESSAGE, TIME, SUCCEEDED, TEST_ID
  }

  /**
   * Example: stack [Suite, Case] gives "0/Suite/Case"; an empty stack gives just "0".
   */
  protected @NotNull @NonNls String getCurrentNodeId() {
    StringBuilder ret = new StringBuilder();
    ret.append(ROOT_NODE_ID);
    myTestNameStack.forEach(test -> ret.append('/').append(test));
    return ret.toString();
  }

  @NonNls
  protected String getLocationFromId() {
    String nodeId = getCurrentNodeId();
    if (nodeId.equals(ROOT_NODE_ID)) {
      return "";
    }
    else {
      // Drops the root id and its slash, so "0/Suite/Case" becomes "Suite/Case".
      return nodeId.substring((ROOT_NODE_ID).length() + 1);
    }
  }


  /**
   * The last two characters are treated as the unit suffix. Only digits before it are kept, so
   * separators are skipped. Example: "1,234 us" becomes "1,234", then 1234, and 1234/1000 rounds
   * to 1. "12 ms" gives 12. A string of two or fewer characters, no digits, or any other suffix
   * gives 0.
   */
  public static long getTimeInMs(@Nullable @NlsSafe String timeStringWithSplittersAndSuffix) {
    if (timeStringWithSplittersAndSuffix == null) {
      return 0;
    }

    try {
      int len = timeStringWithSplittersAndSuffix.length();
      int from = len - 2;
      if (from <= 0) {
        return 0;
      }

      String numbersWithSeps = timeStringWithSplittersAndSuffix.substring(0, from).trim();
      // skip splitters
      len = numbersWithSeps.length();
      StringBuilder sb = new StringBuilder(len);
      for (int i = 0; i < len; ++i) {
        char curChar = numbersWithSeps.charAt(i);
        if ("0123456789".indexOf(curChar) >= 0) {
          sb.append(curChar);
        }
      }

      long time = Long.parseLong(sb.toString());
      if (timeStringWithSplittersAndSuffix.endsWith("us")) {
        return Math.round((double)time / 1000.0);
      }
      else if (timeStringWithSplittersAndSuffix.endsWith("ms")) {
        return time;
      }
    }
    catch (NumberFormatException nfex) {
      // ignore
    }
    return 0;
  }

  @Override
  public void flushBufferOnProcessTermination(int exitCode) {
    GeneralTestEventsProcessor processor = getProcessor();
    if (processor != null) {
      if (myFinalTestReport != null) {
        processor.onUncapturedOutput(myFinalTestReport, ProcessOutputTypes.STDERR);
      }
      if (myProcessFinishedMessage != null) {
        processor.onUncapturedOutput(myProcessFinishedMessage, ProcessOutputTypes.SYSTEM);
      }
    }
    transferTextToConsoleViewInTest();
    super.flushBufferOnProcessTermination(exitCode);
  }

  protected void transferTextToConsoleViewInTest() {
    // Casts assume the console is an SMTRunnerConsoleView that wraps a ConsoleViewImpl.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      // wait until the console view has processed all pending text
      UIUtil.invokeAndWaitIfNeeded((Runnable)() -> ((ConsoleViewImpl)((SMTRunnerConsoleView)myConsole).getConsole()).waitAllRequests());
    }
  }
}
