// Stand-in for the host platform's SMTestProxy: a node of the test results tree.
package com.intellij.execution.testframework.sm.runner;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class SMTestProxy {
  private final String myName;
  private final boolean myIsSuite;
  private final String myLocationUrl;
  private final List<SMTestProxy> myChildren = new ArrayList<>();
  private boolean myIgnored;

  public SMTestProxy(@NotNull String testName, boolean isSuite, @Nullable String locationUrl) {
    myName = testName;
    myIsSuite = isSuite;
    myLocationUrl = locationUrl;
  }

  public @NotNull String getName() {
    return myName;
  }

  public boolean isSuite() {
    return myIsSuite;
  }

  public @Nullable String getLocationUrl() {
    return myLocationUrl;
  }

  public void addChild(@NotNull SMTestProxy child) {
    myChildren.add(child);
  }

  public @NotNull List<? extends SMTestProxy> getChildren() {
    return myChildren;
  }

  public boolean isLeaf() {
    return myChildren.isEmpty();
  }

  public boolean isIgnored() {
    return myIgnored;
  }

  public void setTestIgnored(@Nullable String ignoreComment, @Nullable String stackTrace) {
    myIgnored = true;
  }
}
