// Stand-in for the host platform's GeneralTestEventsProcessor: receives the events that build a run's test tree.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class GeneralTestEventsProcessor implements Disposable {
  public abstract void onUncapturedOutput(@NotNull String text, Key<?> outputType);

  public abstract void onTestsReporterAttached();

  public void onBuildTreeEnded() {
  }

  public void onSuiteTreeNodeAdded(boolean isSuite, @NotNull String testName, @Nullable String locationHint, @Nullable String metainfo,
                                   @NotNull String id, @NotNull String parentNodeId) {
  }

  @Override
  public void dispose() {
  }

  /**
   * These event methods take plain strings and do nothing unless overridden; the platform's take
   * event objects such as TestStartedEvent and are abstract.
   */
  public void onSuiteStarted(@NotNull String name, @Nullable String nodeId, @Nullable String parentNodeId, @Nullable String locationUrl) {
  }

  public void onSuiteFinished(@NotNull String name, @Nullable String nodeId) {
  }

  public void onTestStarted(@NotNull String name, @Nullable String nodeId, @Nullable String parentNodeId, @Nullable String locationUrl) {
  }

  public void onTestFailure(@NotNull String name, @Nullable String nodeId, @NotNull String message) {
  }

  public void onTestIgnored(@NotNull String name, @Nullable String nodeId) {
  }

  public void onTestFinished(@NotNull String name, @Nullable String nodeId) {
  }

  public void onTestOutput(@NotNull String name, @Nullable String nodeId, @NotNull String text) {
  }

  public void onFinishTesting() {
  }

  public void onError(@NotNull String localizedMessage, @Nullable String stackTrace, boolean isCritical) {
  }
}
