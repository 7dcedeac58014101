// Stand-in for the host platform's GeneralToSMTRunnerEventsConvertor: builds the nodes of a test run's tree under its results root.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class GeneralToSMTRunnerEventsConvertor extends GeneralTestEventsProcessor {
  private final Map<String, SMTestProxy> myNodesById = new HashMap<>();
  private final Map<String, SMTestProxy> myRunningTests = new HashMap<>();
  private final Deque<SMTestProxy> mySuites = new ArrayDeque<>();

  /** Events with node ids hang under the node of their parent id ("0" the root); those without, under the open suite. */
  public GeneralToSMTRunnerEventsConvertor(@NotNull SMTestProxy root) {
    myNodesById.put("0", root);
    mySuites.push(root);
  }

  private @NotNull SMTestProxy node(@NotNull String name, @Nullable String nodeId, @Nullable String parentNodeId, @Nullable String url, boolean suite) {
    SMTestProxy node = nodeId == null ? null : myNodesById.get(nodeId);
    if (node != null) return node;
    node = new SMTestProxy(name, suite, url);
    SMTestProxy parent = parentNodeId == null ? null : myNodesById.get(parentNodeId);
    (parent != null ? parent : mySuites.peek()).addChild(node);
    if (nodeId != null) myNodesById.put(nodeId, node);
    return node;
  }

  private @Nullable SMTestProxy test(@NotNull String name, @Nullable String nodeId) {
    return nodeId != null ? myNodesById.get(nodeId) : myRunningTests.get(name);
  }

  @Override
  public void onSuiteTreeNodeAdded(boolean isSuite, @NotNull String testName, @Nullable String locationHint, @Nullable String metainfo,
                                   @NotNull String id, @NotNull String parentNodeId) {
    node(testName, id, parentNodeId, locationHint, isSuite);
  }

  @Override
  public void onSuiteStarted(@NotNull String name, @Nullable String nodeId, @Nullable String parentNodeId, @Nullable String locationUrl) {
    SMTestProxy suite = node(name, nodeId, parentNodeId, locationUrl, true);
    if (nodeId == null) mySuites.push(suite);
  }

  @Override
  public void onSuiteFinished(@NotNull String name, @Nullable String nodeId) {
    if (nodeId == null && mySuites.size() > 1) mySuites.pop();
  }

  @Override
  public void onTestStarted(@NotNull String name, @Nullable String nodeId, @Nullable String parentNodeId, @Nullable String locationUrl) {
    myRunningTests.put(name, node(name, nodeId, parentNodeId, locationUrl, false));
  }

  @Override
  public void onTestFailure(@NotNull String name, @Nullable String nodeId, @NotNull String message) {
    SMTestProxy test = test(name, nodeId);
    if (test != null) test.setTestFailed(message, null, false);
  }

  @Override
  public void onTestIgnored(@NotNull String name, @Nullable String nodeId) {
    SMTestProxy test = test(name, nodeId);
    if (test != null) test.setTestIgnored(null, null);
  }

  @Override
  public void onTestFinished(@NotNull String name, @Nullable String nodeId) {
    SMTestProxy test = test(name, nodeId);
    if (test != null) test.setFinished();
    myRunningTests.remove(name);
  }

  /**
   * Text outside service messages is dropped here, and onTestOutput is not overridden, so test
   * output is dropped too; the platform's convertor adds such output to the running test or the
   * root.
   */
  @Override
  public void onUncapturedOutput(@NotNull String text, Key<?> outputType) {
  }

  @Override
  public void onTestsReporterAttached() {
  }
}
