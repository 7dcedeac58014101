// Stand-in for the host platform's SMTestProxy: a node of the test results tree.
package com.intellij.execution.testframework.sm.runner;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class SMTestProxy extends com.intellij.execution.testframework.AbstractTestProxy {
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

  @Override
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
    child.myParent = this;
  }

  public @NotNull List<? extends SMTestProxy> getChildren() {
    return myChildren;
  }

  @Override
  public boolean isLeaf() {
    return myChildren.isEmpty();
  }

  public boolean isIgnored() {
    return myIgnored;
  }

  public void setTestIgnored(@Nullable String ignoreComment, @Nullable String stackTrace) {
    myIgnored = true;
  }

  private SMTestProxy myParent;
  private boolean myDefect;
  private boolean myFinished;
  private SMTestLocator myLocator;

  @Override
  public @Nullable SMTestProxy getParent() {
    return myParent;
  }

  public void setTestFailed(@NotNull String localizedMessage, @Nullable String stackTrace, boolean testError) {
    myDefect = true;
  }

  public void setFinished() {
    myFinished = true;
  }

  /** True when the test ran to its end and failed in nothing, or for a suite, when all its tests passed. */
  public boolean isPassed() {
    return !isDefect() && !myIgnored && (myChildren.isEmpty() ? myFinished : myChildren.stream().allMatch(SMTestProxy::isPassed));
  }

  /** True when the test failed, or for a suite, when a test in it failed. */
  @Override
  public boolean isDefect() {
    return myDefect || myChildren.stream().anyMatch(SMTestProxy::isDefect);
  }

  public void setLocator(@Nullable SMTestLocator locator) {
    myLocator = locator;
  }

  /** The first location the locator finds for the protocol and path of the location URL. */
  @Override
  public @Nullable com.intellij.execution.Location getLocation(@NotNull com.intellij.openapi.project.Project project,
                                                              @NotNull com.intellij.psi.search.GlobalSearchScope searchScope) {
    int separator = myLocationUrl == null ? -1 : myLocationUrl.indexOf("://");
    if (myLocator == null || separator < 0) return null;
    List<com.intellij.execution.Location> locations =
      myLocator.getLocation(myLocationUrl.substring(0, separator), myLocationUrl.substring(separator + 3), project, searchScope);
    return locations.isEmpty() ? null : locations.get(0);
  }

  @Override
  public @NotNull List<SMTestProxy> getAllTests() {
    List<SMTestProxy> result = new ArrayList<>();
    result.add(this);
    for (SMTestProxy child : myChildren) result.addAll(child.getAllTests());
    return result;
  }
}
