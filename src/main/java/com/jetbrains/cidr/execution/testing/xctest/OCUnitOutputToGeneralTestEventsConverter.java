/*
 * Turns OCUnit/XCTest console lines into test-tree events. processServiceMessages matches each
 * line against the patterns below and dispatches on suite or case and on status. Suite starts push
 * a name/processor pair onto myNestedSuites, and suiteFinished pops them. Case lines report start
 * and finish, with the duration converted to milliseconds. Assertion text gathered in
 * myAssertionOutput is flushed just before a case finishes. Meta suites are only counted in
 * metaSuiteNestingLevel. Inside them, a regular suite's end is deferred through
 * myPotentiallyFinishedSuite until a case from another suite starts.
 */
package com.jetbrains.cidr.execution.testing.xctest;

import com.intellij.execution.process.ProcessOutputType;
import com.intellij.execution.testframework.TestConsoleProperties;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.execution.testing.CidrOutputToGeneralTestEventsConverter;
import com.jetbrains.cidr.execution.testing.CidrTestEventProcessor;
import com.jetbrains.cidr.execution.testing.CidrTestFrameworkBase;
import com.jetbrains.cidr.execution.testing.CidrTestLog;
import com.jetbrains.cidr.execution.testing.OCTestExecution;
import com.jetbrains.cidr.execution.testing.quick.OCQuickEventProcessor;

import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.buildServer.messages.serviceMessages.ServiceMessageVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OCUnitOutputToGeneralTestEventsConverter extends CidrOutputToGeneralTestEventsConverter {
  /**
   * Groups: 1 is Suite or Case, 2 is the quoted name, 3 is the status, and 4 is the optional first
   * token inside trailing parentheses. For "Test Case '-[FooTests testBar]' passed (0.012
   * seconds).\n", group 4 is "0.012". Callers use find(), so text may precede the match.
   */
  protected static final Pattern COMMAND_PATTERN = Pattern.compile("\\s*Test (Suite|Case) '(.*?)' (started|passed|finished|failed).*?(?:\\((\\S*+) \\S*\\))?+\n");
  protected static final Pattern EXECUTED_PATTERN = Pattern.compile("(\\W*)?Executed \\d+ (test|tests), with .+\n");
  protected static final Pattern GC_PATTERN = Pattern.compile(".+forcing GC OFF because OBJC_DISABLE_GC is set\n");

  /**
   * Used with matches(). "-[FooTests testBar]" gives group 2 "FooTests" and group 3 "testBar". The
   * greedy group 2 stops at the last space or dot, so "A.B.test" gives "A.B" and "test".
   */
  protected static final Pattern NAME_PATTERN = Pattern.compile("(-\\[)?(.*)[ .](.*?)]?");
  /**
   * Suites with these names, or with names ending in "(Tests)" or ".xctest", are treated as
   * top-level wrappers and only counted.
   */
  protected static final Set<String> META_SUITE_NAMES = ContainerUtil.newHashSet("All tests", "Multiple Selected Tests", "Selected tests", "Quick.framework");

  /**
   * Set after an "Executed N tests" line so that shouldSkip drops the bare newline right after it.
   */
  protected boolean myLastLineWasExecutedLine;
  /**
   * Number of meta suites currently open; while it is above zero, a regular suite's end is
   * deferred rather than reported.
   */
  protected int metaSuiteNestingLevel;
  /**
   * Open suites with the processor each was started with; the top is the current one and matches
   * myEventProcessor.
   */
  protected final Deque<Pair<String, CidrTestEventProcessor>> myNestedSuites;
  protected final OCUnitConsoleProperties myProperties;

  public OCUnitOutputToGeneralTestEventsConverter(@NotNull OCUnitConsoleProperties properties,
                                                  @NotNull String testFrameworkName,
                                                  @NotNull TestConsoleProperties consoleProperties) {
    super(testFrameworkName, consoleProperties);
    myProperties = properties;
    myNestedSuites = new ArrayDeque<>();
  }

  @Override
  protected void processConsistentText(@NotNull String text, @NotNull Key outputType) {
    super.processConsistentText(text.replace("XCTestOutputBarrier", ""), outputType);
  }

  /**
   * Does nothing if the buffer is empty. For a failed case whose text matches ASSERTION_PATTERN,
   * group 3 is reported as the error message. Otherwise the whole text goes to the test's stderr.
   * The buffer is then cleared so the text is not attached to the next test.
   */
  protected void processCollectedAssertionOutput(Key outputType, ServiceMessageVisitor messageVisitor, @NotNull String testName, boolean failed)
    throws ParseException {
    if (myAssertionOutput.length() > 0) {
      final String assertionText = myAssertionOutput.toString();
      // if test case is unsuccessful, failure is reported in main error stream
      Matcher m;
      if (failed && ((m = OCUnitConsoleProperties.ASSERTION_PATTERN.matcher(assertionText)).find())) {
        String errorMessage = m.group(3);
        fireOnErrorMsg(errorMessage.trim(), assertionText, false);
      }
      else {
        CidrTestLog.LOG.assertTrue(myEventProcessor != null, "Event processor was not initialized");
        doProcessMessages(outputType, messageVisitor, myEventProcessor.testErrOut(testName, assertionText));
      }
      myAssertionOutput.setLength(0);
    }
  }

  @Nullable
  protected OCUnitTestObject getTestObject(String name, Project project) {
    // Resolves the name to a test object inside a read action and the cached-values helper;
    // returns null when nothing matches.
    return OCTestExecution.executeWithCachedValuesFast(() -> CidrTestFrameworkBase.getFromSymbols(null, project, () -> {
      return ReadAction.compute(() -> findTestObject(name, project));
    }));
  }

  @NotNull
  protected CidrTestEventProcessor createEventProcessor(@NotNull OCTestFrameworkType testFrameworkType,
                                                        @Nullable OCUnitTestObject testObject) {
    // Quick tests need the resolved object to build their processor, so null is asserted against;
    // every other type shares a generic "ocunit" processor.
    if (testFrameworkType == OCTestFrameworkTypes.QUICK) {
      CidrTestLog.LOG.assertTrue(testObject != null, "Quick test object must be non-null");
      return OCQuickEventProcessor.create(testObject, myProperties.isAllTests());
    }
    else {
      return new CidrTestEventProcessor("ocunit");
    }
  }

  @Nullable
  public abstract OCUnitTestObject findTestObject(@NotNull String name, @NotNull Project project) throws IndexNotReadyException;

  protected void suiteStarted(Key outputType, ServiceMessageVisitor messageVisitor, String suiteName, String locationHint)
    throws ParseException {
    final Project project = myProperties.getProject();
    final OCUnitTestObject testObject = getTestObject(suiteName, project);
    // An unresolved suite name falls back to the XCTEST type.
    OCTestFrameworkType testFrameworkType = testObject != null ? testObject.getType() : OCTestFrameworkTypes.XCTEST;
    myEventProcessor = createEventProcessor(testFrameworkType, testObject);
    // The new processor becomes current and is stacked with the suite name, so suiteFinished can
    // later close it with the same processor.
    myNestedSuites.push(Pair.create(suiteName, myEventProcessor));
    doProcessMessages(outputType, messageVisitor, myEventProcessor.suiteStarted(suiteName, locationHint));
  }

  protected boolean shouldSkip(@NotNull String text) {
    // Only a lone newline directly after an "Executed" line is dropped; the flag is reset on the
    // next processed line.
    return "\n".equals(text) && myLastLineWasExecutedLine;
  }

  protected boolean processServiceMessages(String text, final Key outputType, ServiceMessageVisitor messageVisitor) throws ParseException {
    logOutput(text, outputType);

    attachTestFramework(outputType, messageVisitor);

    // Lines are parsed only from stderr, or from every stream when the properties report that no
    // separate stderr exists; other output is only checked for termination.
    if (ProcessOutputType.isStderr(outputType) || !myProperties.isStdErrExists()) {
      if (shouldSkip(text)) return true;

      myLastLineWasExecutedLine = false;

      Matcher m;
      if ((m = COMMAND_PATTERN.matcher(text)).find()) {
        String suiteOrCase = m.group(1);
        String name = m.group(2);
        String status = m.group(3);
        // Seconds become truncated milliseconds: "0.0125" gives 12.5 and then "12". A missing
        // group gives "".
        String duration = (StringUtil.isNotEmpty(m.group(4))) ?
                          Integer.toString((int)(Double.parseDouble(m.group(4)) * 1000.0))
                          : "";


        if ("Suite".equals(suiteOrCase)) {
          boolean isTopLevel = META_SUITE_NAMES.contains(name) || name.endsWith("(Tests)") || name.endsWith(".xctest");
          if ("started".equals(status)) {
            if (isTopLevel) {
              // A meta suite start produces no event and only raises the nesting count.
              metaSuiteNestingLevel++;
            }
            else {
              reopenSuiteIfAppropriate(outputType, messageVisitor, name, OCTestCommonUtil.getLocation(name, null));
            }
          }
          else if ("finished".equals(status) || "passed".equals(status) || "failed".equals(status)) {
            if (isTopLevel) {
              reopenSuiteIfAppropriate(outputType, messageVisitor, null, OCTestCommonUtil.getLocation(name, null));
              metaSuiteNestingLevel--;
            }
            else if (metaSuiteNestingLevel == 0) {
              suiteFinished(outputType, messageVisitor, name);
            }
            else {
              // Inside a meta suite the end is remembered, not sent; a later case start from a
              // different suite closes it.
              myPotentiallyFinishedSuite = name;
            }
          }
          else {
            // An unknown suite status is logged, and returning false leaves the line printed.
            CidrTestLog.LOG.warn("Unexpected message: " + text);
            return false;
          }
        }
        else if ("Case".equals(suiteOrCase)) {
          final Matcher nameMatcher = NAME_PATTERN.matcher(name);
          // Case names that do not fit NAME_PATTERN produce no event and reach the return after
          // this block.
          if (nameMatcher.matches()) {
            String suiteName = nameMatcher.group(2);
            String testName = nameMatcher.group(3);

            if ("started".equals(status)) {
              // A case from the deferred suite keeps that suite open. A case from another suite
              // first closes the deferred one, then opens a suite if none remains open.
              if (!suiteName.equals(myPotentiallyFinishedSuite)) {
                if (myPotentiallyFinishedSuite != null) {
                  suiteFinished(outputType, messageVisitor, myPotentiallyFinishedSuite);
                }

                if (myEventProcessor == null) { // No suite is open yet; start one from the test case's suite name
                  suiteStarted(outputType, messageVisitor, suiteName, OCTestCommonUtil.getLocation(suiteName, testName));
                }
              }

              myPotentiallyFinishedSuite = null;
            }
            else myPotentiallyFinishedSuite = suiteName;

            CidrTestLog.LOG.assertTrue(myEventProcessor != null, "Event processor was not initialized");

            if (myEventProcessor != null) {
              if ("started".equals(status)) {
                myRunningTest = testName;
                doProcessMessages(outputType, messageVisitor, myEventProcessor.testStarted(testName, OCTestCommonUtil.getLocation(suiteName, testName)));
              }
              else {
                // A match that starts past index 0 means the line began with other output, which
                // goes to this test's stderr before the finish.
                if (m.start() > 0) {
                  // some error output
                  doProcessMessages(outputType, messageVisitor, myEventProcessor.testErrOut(testName, text.substring(0, m.start())));
                }
                final boolean failed = "failed".equals(status);
                // Flushed before the finish event so that the collected assertion text is attached
                // to this test.
                processCollectedAssertionOutput(outputType, messageVisitor, testName, failed);

                if ("passed".equals(status)) {
                  doProcessMessages(outputType, messageVisitor, myEventProcessor.testFinished(testName, duration, true));
                }
                else if (failed) {
                  doProcessMessages(outputType, messageVisitor, myEventProcessor.testFinished(testName, duration, false));
                }
                else {
                  CidrTestLog.LOG.warn("Unexpected message: " + text);
                  return false;
                }
                myRunningTest = null;
                // Returning true marks a finished case line as consumed.
                return true;
              }
            }
          }
        }
        return shouldNotPrint(m);
      }
      else if ((m = EXECUTED_PATTERN.matcher(text)).find()) {
        myLastLineWasExecutedLine = true;
        return shouldNotPrint(m);
      }
      else if ((m = GC_PATTERN.matcher(text)).find()) {
        return shouldNotPrint(m);
      }
      else if ((m = handleAdditionalPatterns(text, outputType, messageVisitor)) != null) {
        return shouldNotPrint(m);
      }
      else {
        Boolean res;
        // processAssertion gives null for lines it does not handle; any other result is returned
        // as this line's outcome.
        if ((res = processAssertion(outputType, messageVisitor, text, OCUnitConsoleProperties.ASSERTION_PATTERN)) != null) return res;

        if (myEventProcessor != null && (m = myEventProcessor.hideOutputMatcher(text)) != null) {
          return shouldNotPrint(m);
        }
      }
    }
    else {
      checkForTermination(text, outputType, messageVisitor);
    }
    return false;
  }

  /**
   * Pops suites until the named one is popped or the stack empties, finishing each with its own
   * processor, so inner suites left open are closed too. With stack B over A, finishing "A" sends
   * B's end and then A's. A name not on the stack closes everything. An empty stack sets
   * myEventProcessor to null, so the next case starts a new suite.
   */
  protected void suiteFinished(Key outputType, ServiceMessageVisitor messageVisitor, String name) throws ParseException {
    CidrTestLog.LOG.assertTrue(myEventProcessor != null, "Event processor was not initialized");
    if (myEventProcessor != null) {
      Pair<String, CidrTestEventProcessor> finishedPair;
      do {
        finishedPair = myNestedSuites.pop();
        doProcessMessages(outputType, messageVisitor, finishedPair.getSecond().suiteFinished(finishedPair.getFirst()));
        if (myNestedSuites.isEmpty()) {
          // Later we shall assume myEventProcessor != null, which means Suite started
          myEventProcessor = null;
        }
        else {
          final Pair<String, CidrTestEventProcessor> stringCidrTestEventProcessorPair = myNestedSuites.peek();
          myPotentiallyFinishedSuite = null;
          myEventProcessor = stringCidrTestEventProcessorPair.getSecond();
        }
      } while (!name.equals(finishedPair.getFirst()) && !myNestedSuites.isEmpty());
    }
  }

  @Nullable
  protected Matcher handleAdditionalPatterns(@NotNull String text,
                                             @NotNull Key outputType,
                                             @NotNull ServiceMessageVisitor messageVisitor) throws ParseException {
    // Hook for subclasses to consume extra line kinds; it returns the matcher of a handled line.
    // This default handles none.
    return null;
  }
}
