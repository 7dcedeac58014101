/*
 * Builds service messages for the test tree; each public method returns the messages for one event
 * and changes no state, leaving the caller to process them in list order. The id-based methods
 * route through the protected do-methods, which subclasses may override to add or change messages.
 * Location hints are prefixed with the protocol given at construction. A finished test can yield
 * two messages, and the failed or ignored mark must come before the finish.
 */
package com.jetbrains.cidr.execution.testing;

import com.intellij.execution.testframework.sm.ServiceMessageBuilder;
import com.intellij.openapi.util.Key;

import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns what a test output converter recognises into test tree messages. Nodes are addressed by id
 * and parent id; locations are given under the framework's protocol, e.g. "gtest://Suite/Test".
 */
public class CidrTestEventProcessor {
  /**
   * Prefix of every locationHint, joined to the location with "://".
   */
  @NonNls @NotNull protected final String myLocationProtocol;

  public CidrTestEventProcessor(@NonNls @NotNull String locationProtocol) {
    myLocationProtocol = locationProtocol;
  }

  @NotNull
  public List<ServiceMessageBuilder> suiteStarted(@NotNull String name,
                                                  @NotNull String parentNodeId,
                                                  @NotNull String nodeId,
                                                  @Nullable String location,
                                                  @Nullable String metainfo) {
    // Public methods take the parent id before the node id; the do-methods take the node id first,
    // so overrides must read them in that order.
    return doSuiteStarted(name, nodeId, parentNodeId, location, metainfo);
  }

  @NotNull
  public List<ServiceMessageBuilder> suiteFinished(@NotNull String name, @NotNull String nodeId) {
    // Closes the suite by name and node id; no location is sent.
    return List.of(ServiceMessageBuilder.testSuiteFinished(name).addAttribute("nodeId", nodeId));
  }

  @NotNull
  public List<ServiceMessageBuilder> testStarted(@NotNull String name,
                                                 @NotNull String parentNodeId,
                                                 @NotNull String nodeId,
                                                 @Nullable String location,
                                                 @Nullable String metainfo) {
    // Same argument reordering as suiteStarted: node id first for the do-method.
    return doTestStarted(name, nodeId, parentNodeId, location, metainfo);
  }

  /**
   * A failed test gets a testFailed message and a skipped one a testIgnored message before its
   * testFinished message, which carries the duration in milliseconds.
   */
  @NotNull
  public List<ServiceMessageBuilder> testFinished(@NotNull String name,
                                                  @NotNull String nodeId,
                                                  @NotNull String durationInMs,
                                                  boolean success,
                                                  boolean skipped) {
    // Delegates so that subclasses change the finish messages by overriding doTestFinished.
    return doTestFinished(name, nodeId, durationInMs, success, skipped);
  }

  @NotNull
  public List<ServiceMessageBuilder> testStdOut(@NotNull String name, @NotNull String nodeId, @Nullable Key outputType, @NotNull String text) {
    // The text goes in the "out" attribute, tied to the test by its node id.
    return List.of(ServiceMessageBuilder.testStdOut(name).addAttribute("nodeId", nodeId).addAttribute("out", text));
  }

  @NotNull
  public List<ServiceMessageBuilder> testErrOut(@NotNull String name, @NotNull String nodeId, @Nullable Key outputType, @NotNull String text) {
    return List.of(ServiceMessageBuilder.testStdErr(name).addAttribute("nodeId", nodeId).addAttribute("out", text));
  }

  @NotNull
  protected List<ServiceMessageBuilder> doSuiteStarted(@NotNull String name,
                                                       @NotNull String nodeId,
                                                       @NotNull String parentNodeId,
                                                       @Nullable String location,
                                                       @Nullable String metainfo) {
    return List.of(withNodeAttributes(ServiceMessageBuilder.testSuiteStarted(name), nodeId, parentNodeId, location, metainfo));
  }

  @NotNull
  protected List<ServiceMessageBuilder> doTestStarted(@NotNull String name,
                                                      @NotNull String nodeId,
                                                      @NotNull String parentNodeId,
                                                      @Nullable String location,
                                                      @Nullable String metainfo) {
    return List.of(withNodeAttributes(ServiceMessageBuilder.testStarted(name), nodeId, parentNodeId, location, metainfo));
  }

  @NotNull
  protected List<ServiceMessageBuilder> doTestFinished(@NotNull String name,
                                                       @NotNull String nodeId,
                                                       @NotNull String durationInMs,
                                                       boolean success,
                                                       boolean skipped) {
    // Built first, because each branch below ends its list with this same message.
    ServiceMessageBuilder finished = ServiceMessageBuilder.testFinished(name).addAttribute("nodeId", nodeId).addAttribute("duration", durationInMs);
    // Skipped takes precedence over success: skipped with success false still yields testIgnored,
    // not testFailed.
    if (skipped) {
      return List.of(ServiceMessageBuilder.testIgnored(name).addAttribute("nodeId", nodeId), finished);
    }
    if (!success) {
      // The message attribute is empty, so this message carries no failure text.
      return List.of(ServiceMessageBuilder.testFailed(name).addAttribute("nodeId", nodeId).addAttribute("message", ""), finished);
    }
    return List.of(finished);
  }

  @NotNull
  private ServiceMessageBuilder withNodeAttributes(@NotNull ServiceMessageBuilder builder,
                                                   @NotNull String nodeId,
                                                   @NotNull String parentNodeId,
                                                   @Nullable String location,
                                                   @Nullable String metainfo) {
    builder.addAttribute("nodeId", nodeId).addAttribute("parentNodeId", parentNodeId);
    if (location != null) builder.addAttribute("locationHint", myLocationProtocol + "://" + location);
    // Metainfo is sent only when given.
    if (metainfo != null) builder.addAttribute("metainfo", metainfo);
    return builder;
  }

  // The name-based forms the XCTest/OCUnit event processors call: their messages carry no node ids.
  @NotNull
  public List<ServiceMessageBuilder> suiteStarted(@NotNull String name, @Nullable String location) {
    return doSuiteStarted(name, null, null, location, null);
  }

  @NotNull
  public List<ServiceMessageBuilder> suiteFinished(@NotNull String name) {
    return List.of(ServiceMessageBuilder.testSuiteFinished(name));
  }

  @NotNull
  public List<ServiceMessageBuilder> testStarted(@NotNull String name, @Nullable String location) {
    return doTestStarted(name, null, null, location, null);
  }

  @NotNull
  public List<ServiceMessageBuilder> testFinished(@NotNull String name, @NotNull String durationInMs, boolean success) {
    return doTestFinished(name, null, durationInMs, success, false);
  }

  @NotNull
  public List<ServiceMessageBuilder> testErrOut(@NotNull String name, @NotNull String text) {
    // No node id here, so the output is matched to its test by name.
    return List.of(ServiceMessageBuilder.testStdErr(name).addAttribute("out", text));
  }

  /**
   * Output that should not reach the console; none by default.
   */
  @Nullable
  public java.util.regex.Matcher hideOutputMatcher(@NotNull String text) {
    // Null means nothing is hidden; a subclass returns a matcher over the text.
    return null;
  }
}
