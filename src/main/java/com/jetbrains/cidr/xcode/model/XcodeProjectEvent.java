/*
 * Five independent flags, one per kind of change, describe an update to a workspace's Xcode
 * projects.
 */
package com.jetbrains.cidr.xcode.model;

/**
 * What changed in the Xcode projects of a workspace.
 */
public interface XcodeProjectEvent {
  /**
   * Each shared constant sets exactly one of the five flags: references here, build settings
   * below.
   */
  XcodeProjectEvent REFERENCES_CHANGED = new XcodeProjectEventImpl(false, false, true, false, false);
  XcodeProjectEvent BUILD_SETTINGS_CHANGED = new XcodeProjectEventImpl(false, false, false, false, true);

  boolean getProjectsChanged();

  boolean getTargetsChanged();

  boolean getReferencesChanged();

  boolean getBuildFilesChanged();

  boolean getBuildSettingsChanged();
}
