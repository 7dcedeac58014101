/*
 * Turns XCTest start, finish, error-output and console-line events into test-runner service
 * messages, matching each reported method name to a node of the shared test model. testStarted
 * marks the matched node as running. testFinished moves it to the last-test slot, and the next
 * lookup searches forward from that slot. Groups that a test opens or closes are wrapped around
 * its messages as suite-started and suite-finished messages.
 */
package com.jetbrains.cidr.execution.testing.xctest;

import com.intellij.execution.testframework.sm.ServiceMessageBuilder;
import com.jetbrains.cidr.execution.testing.CidrTestEventProcessor;
import com.jetbrains.cidr.execution.testing.CidrTestLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XCTestCommonEventProcessor<T extends XCTestCommonTestModel.NodeData> extends CidrTestEventProcessor {
  /**
   * Captures the final bracketed word of a status line (text, a bracketed hex:hex pair, " + ", a
   * quoted name) as group 1, which hideOutputMatcher compares with PENDING.
   */
  private static final Pattern TEST_STATUS_PATTERN = Pattern.compile(".+\\[\\p{XDigit}+:\\p{XDigit}+] \\+ '.+' \\[(.+)]");

  @NotNull
  protected final XCTestCommonTestModel<T> myModel;
  @Nullable
  private XCTestCommonTestModel.Node<T> myRunningTestNode;
  @Nullable
  private XCTestCommonTestModel.Node<T> myLastTestNode;
  /**
   * Set by hideOutputMatcher and cleared by every testStarted, so it only reflects status lines
   * seen since the latest start.
   */
  private boolean myLastTestIsPending;

  public XCTestCommonEventProcessor(@NotNull XCTestCommonTestModel<T> model, @NotNull String locationProtocol) {
    super(locationProtocol);
    myModel = model;
  }

  /**
   * Sorting is requested only for partial runs: false when all tests run, true otherwise.
   */
  protected static boolean shouldSortTests(boolean allTests) {
    return !allTests;
  }

  @Override
  @NotNull
  public List<ServiceMessageBuilder> testStarted(@NotNull String testName, @NotNull String suiteAndMethodName) {
    myLastTestIsPending = false;
    // Searching after the previous test finds the next occurrence of the name in tree order, so
    // repeated method names in different groups map to successive nodes; the whole tree is
    // searched only when none follows.
    myRunningTestNode = myModel.findNodeByMethodName(testName, myLastTestNode);
    if (myRunningTestNode == null) {
      myRunningTestNode = myModel.findNodeByMethodName(testName, null);
    }
    // With no matching node, the raw method name and suiteAndMethodName serve as name and
    // location, and no suite messages are added.
    return doTestStartedOrFinished(true, doTestStarted(
      getTestName(myRunningTestNode, testName), testName, null, getTestLocation(myRunningTestNode, suiteAndMethodName), null),
      myRunningTestNode == null ? Collections.emptyList() : myRunningTestNode.getOpeningGroups());
  }
  
  @Override
  @NotNull
  public List<ServiceMessageBuilder> testFinished(@NotNull String testName, @NotNull String duration, boolean success) {
    final String name = getTestName(myRunningTestNode, testName);
    final XCTestCommonTestModel.Node<T> finishedNode = myRunningTestNode;
    if (myRunningTestNode != null) {
      myLastTestNode = myRunningTestNode;
      myRunningTestNode = null;
    }
    final boolean pending = myLastTestNode != null && myLastTestIsPending;
    // The test's messages come before the closing groups' suite-finished messages, innermost group
    // first.
    return doTestStartedOrFinished(false, doTestFinished(name, null, duration, success, pending), 
                                   finishedNode == null ? Collections.emptyList() : finishedNode.getClosingGroups());
  }

  @NotNull
  private List<ServiceMessageBuilder> doTestStartedOrFinished(boolean testStarted, @NotNull List<ServiceMessageBuilder> testMessages, 
                                                              @NotNull List<XCTestCommonTestModel.GroupNode<T>> groups) {
    if (groups.isEmpty()) return testMessages;

    List<ServiceMessageBuilder> res = new ArrayList<>(groups.size() + 1);
    // On start, suite-started messages for the opening groups, outermost first, precede the test's
    // messages so the tree nests correctly; on finish, the test's messages go first.
    if (!testStarted) res.addAll(testMessages);
    for (final var each : groups) {
      res.addAll(testStarted ?
                 doSuiteStarted(getTestName(each, null), null, null, getTestLocation(each, null), null) :
                 suiteFinished(getTestName(each, null)));
    }
    if (testStarted) res.addAll(testMessages);
    return res;
  }

  @Override
  @NotNull
  public List<ServiceMessageBuilder> testErrOut(@NotNull String testName, @NotNull String output) {
    // Output is reported under the running node's presentable name, which matches the name used in
    // its start message.
    final String runningTestName = getTestName(myRunningTestNode, testName);
    return super.testErrOut(runningTestName, output);
  }

  @NotNull
  private String getTestName(@Nullable XCTestCommonTestModel.Node<T> node, @Nullable String defaultTestName) {
    // With neither value there is no name to report, so an error is logged and an empty string is
    // returned instead of throwing.
    if (node == null && defaultTestName == null) {
      CidrTestLog.LOG.error("node == null && defaultTestName == null");
      return "";
    }
    return node != null ? node.data.presentableName : defaultTestName;
  }

  @NotNull
  protected String getTestLocation(@Nullable XCTestCommonTestModel.Node<T> node, @Nullable String defaultSuiteAndTestName) {
    if (node == null && defaultSuiteAndTestName == null) {
      CidrTestLog.LOG.error("node == null && defaultSuiteAndTestName == null");
      return "";
    }
    // A node's location is a key built from the model's class name, the node id, the sort flag and
    // the node's focused flag.
    return node != null ? OCTestCommonUtil
      .getTestObjectKeyForTestId(myModel.getClassName(), node.data.id, myModel.isSortTests(), node.data.focused) : defaultSuiteAndTestName;
  }

  @Override
  @Nullable
  public Matcher hideOutputMatcher(@NotNull String text) {
    // Status lines are hidden only while a test is running; between tests every line goes to the
    // superclass matcher.
    if (myRunningTestNode != null) {
      Matcher m = TEST_STATUS_PATTERN.matcher(text);
      if (m.find()) {
        if ("PENDING".equals(m.group(1))) myLastTestIsPending = true;
        return m;
      }
    }
    return super.hideOutputMatcher(text);
  }
}
