package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.testframework.TestConsoleProperties;
import com.intellij.execution.testframework.sm.ServiceMessageBuilder;
import com.intellij.execution.testframework.sm.runner.GeneralTestEventsProcessor;
import com.intellij.execution.testframework.sm.runner.OutputToGeneralTestEventsConverter;
import com.intellij.openapi.util.Key;

import java.text.ParseException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.buildServer.messages.serviceMessages.ServiceMessageVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the converters that read a test process's output line by line: what they share is the
 * line the run prints when the test process ends, the debug log of the raw output, the suite and
 * test that are open, the assertion text collected for the running test, and the hand-over of the
 * event processor's messages to the test tree.
 */
public abstract class CidrOutputToGeneralTestEventsConverter extends OutputToGeneralTestEventsConverter {
  @NonNls
  public static final Pattern PROCESS_FINISHED_PATTERN = Pattern.compile("\\s*Process finished with exit code -?\\d+\\s*");

  private final ServiceMessageVisitor myVisitor = new ServiceMessageVisitor() { };
  private boolean myTestFrameworkAttached;
  protected @Nullable CidrTestEventProcessor myEventProcessor;
  /** The suite whose end was printed, kept open until output shows it really ended. */
  protected @Nullable String myPotentiallyFinishedSuite;
  protected @Nullable String myRunningTest;
  /** Assertion lines of the running test, reported when the test ends. */
  protected final StringBuilder myAssertionOutput = new StringBuilder();

  protected CidrOutputToGeneralTestEventsConverter(@NotNull String testFrameworkName, @NotNull TestConsoleProperties consoleProperties) {
    super(testFrameworkName, consoleProperties);
  }

  public static void logOutput(@Nullable String text, @Nullable Key outputType) {
    if (CidrTestLog.LOG.isDebugEnabled()) {
      CidrTestLog.LOG.debug("[" + outputType + "] " + text);
    }
  }

  @Override
  protected abstract boolean processServiceMessages(String text, Key outputType, ServiceMessageVisitor messageVisitor) throws ParseException;

  protected abstract void suiteStarted(Key outputType, ServiceMessageVisitor messageVisitor, String suiteName, String locationHint)
    throws ParseException;

  protected abstract void suiteFinished(Key outputType, ServiceMessageVisitor messageVisitor, String name) throws ParseException;

  /**
   * One whole line of output: what the converter doesn't take as test events goes to the console.
   */
  protected void processConsistentText(@NotNull String text, @NotNull Key outputType) {
    try {
      if (!processServiceMessages(text, outputType, myVisitor)) {
        GeneralTestEventsProcessor processor = getProcessor();
        if (processor != null) processor.onUncapturedOutput(text, outputType);
      }
    }
    catch (ParseException e) {
      CidrTestLog.LOG.error(e.getMessage());
    }
  }

  /** Tells the test tree once, at the first output, that a test reporter is attached. */
  protected void attachTestFramework(Key outputType, ServiceMessageVisitor messageVisitor) {
    if (myTestFrameworkAttached) return;
    myTestFrameworkAttached = true;
    GeneralTestEventsProcessor processor = getProcessor();
    if (processor != null) processor.onTestsReporterAttached();
  }

  protected void doProcessMessages(Key outputType, ServiceMessageVisitor messageVisitor, @NotNull List<ServiceMessageBuilder> messages)
    throws ParseException {
    for (ServiceMessageBuilder message : messages) {
      try {
        super.processServiceMessages(message.toString(), outputType, messageVisitor);
      }
      catch (ParseException e) {
        throw e;
      }
      catch (Exception e) {
        throw new ParseException(e.getMessage(), 0);
      }
    }
  }

  protected void fireOnErrorMsg(@NotNull String message, @Nullable String stackTrace, boolean isCritical) {
    GeneralTestEventsProcessor processor = getProcessor();
    if (processor != null) processor.onError(message, stackTrace, isCritical);
  }

  /** A line that the matcher took whole is shown in the test tree only; one with more text stays in the console too. */
  protected boolean shouldNotPrint(@NotNull Matcher matcher) {
    return matcher.start() == 0 && matcher.end() == matcher.regionEnd();
  }

  /**
   * An assertion line printed while a test runs is collected for that test and kept from the
   * console; null when the line is no assertion of a running test.
   */
  protected @Nullable Boolean processAssertion(Key outputType, ServiceMessageVisitor messageVisitor, @NotNull String text, @NotNull Pattern assertionPattern) {
    if (myRunningTest == null || !assertionPattern.matcher(text).find()) return null;
    myAssertionOutput.append(text);
    return true;
  }

  /**
   * A suite whose end was printed is closed unless the suite that starts is the same one, which
   * then goes on; a null name only closes it.
   */
  protected void reopenSuiteIfAppropriate(Key outputType, ServiceMessageVisitor messageVisitor, @Nullable String name, @Nullable String location)
    throws ParseException {
    String finished = myPotentiallyFinishedSuite;
    myPotentiallyFinishedSuite = null;
    if (finished != null && !finished.equals(name)) {
      suiteFinished(outputType, messageVisitor, finished);
    }
    if (name != null && !name.equals(finished)) {
      suiteStarted(outputType, messageVisitor, name, location);
    }
  }

  /** When the process ends while a test runs, that test has failed. */
  protected void checkForTermination(String text, Key outputType, ServiceMessageVisitor messageVisitor) throws ParseException {
    if (!PROCESS_FINISHED_PATTERN.matcher(text).matches()) return;
    CidrTestEventProcessor processor = myEventProcessor;
    if (myRunningTest != null && processor != null) {
      doProcessMessages(outputType, messageVisitor, processor.testFinished(myRunningTest, "", false));
      myRunningTest = null;
    }
  }
}
