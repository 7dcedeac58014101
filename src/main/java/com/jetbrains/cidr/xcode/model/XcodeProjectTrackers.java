/*
 * Per-project service that keeps one modification counter for each kind of Xcode model change,
 * plus one for finished builds, and relays events to subscribers of a topic only reachable through
 * this class. workspaceChanged bumps the counters matching the flags an event sets and then
 * publishes it, so caches keyed on these trackers and listeners both see the change. Publishing is
 * synchronous, so listeners run before the call returns.
 */
package com.jetbrains.cidr.xcode.model;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.messages.Topic;

import org.jetbrains.annotations.NotNull;

public final class XcodeProjectTrackers {
  /**
   * Private, so listeners can only register through subscribe.
   */
  private static final Topic<XcodeProjectListener> TOPIC =
    Topic.create("Xcode Project modifications", XcodeProjectListener.class);

  private final SimpleModificationTracker myProjectsTracker = new SimpleModificationTracker();
  private final SimpleModificationTracker myTargetsTracker = new SimpleModificationTracker();
  private final SimpleModificationTracker myReferencesTracker = new SimpleModificationTracker();
  private final SimpleModificationTracker myBuildFilesTracker = new SimpleModificationTracker();
  private final SimpleModificationTracker myBuildSettingsTracker = new SimpleModificationTracker();
  private final SimpleModificationTracker myBuildsTracker = new SimpleModificationTracker();

  /**
   * Synchronous publisher: each call reaches all current subscribers on the calling thread.
   */
  private final XcodeProjectListener myPublisher;

  public static XcodeProjectTrackers getInstance(@NotNull Project project) {
    return project.getService(XcodeProjectTrackers.class);
  }

  public XcodeProjectTrackers(@NotNull Project project) {
    myPublisher = project.getMessageBus().syncPublisher(TOPIC);
  }

  public static void subscribe(@NotNull MessageBusConnection connection, @NotNull XcodeProjectListener listener) {
    connection.subscribe(TOPIC, listener);
  }

  /**
   * Only notifies; no counter changes.
   */
  public void switchedOpenContainer() {
    myPublisher.switchedOpenContainer();
  }

  public void workspaceOpened() {
    myPublisher.workspaceOpened();
  }

  /**
   * An event may set several flags, and each set flag raises its own counter by one, e.g. an event
   * with only the references flag set advances only myReferencesTracker.
   */
  public void workspaceChanged(XcodeProjectEvent event) {
    if (event.getProjectsChanged()) {
      myProjectsTracker.incModificationCount();
    }
    if (event.getTargetsChanged()) {
      myTargetsTracker.incModificationCount();
    }
    if (event.getReferencesChanged()) {
      myReferencesTracker.incModificationCount();
    }
    if (event.getBuildFilesChanged()) {
      myBuildFilesTracker.incModificationCount();
    }
    if (event.getBuildSettingsChanged()) {
      myBuildSettingsTracker.incModificationCount();
    }
    // Published after the increments, so a listener reading a tracker already sees the new count.
    myPublisher.workspaceChanged(event);
  }

  /**
   * Builds have their own counter, independent of workspace events.
   */
  public void buildFinished() {
    myBuildsTracker.incModificationCount();
    myPublisher.buildFinished();
  }

  /**
   * Returns the live tracker, so counts read later include every later change.
   */
  @NotNull
  public ModificationTracker getProjectsTracker() {
    return myProjectsTracker;
  }

  @NotNull
  public ModificationTracker getTargetsTracker() {
    return myTargetsTracker;
  }

  @NotNull
  public ModificationTracker getReferencesTracker() {
    return myReferencesTracker;
  }

  @NotNull
  public ModificationTracker getBuildFilesTracker() {
    return myBuildFilesTracker;
  }

  @NotNull
  public ModificationTracker getBuildSettingsTracker() {
    return myBuildSettingsTracker;
  }

  @NotNull
  public ModificationTracker getBuildsTracker() {
    return myBuildsTracker;
  }
}
