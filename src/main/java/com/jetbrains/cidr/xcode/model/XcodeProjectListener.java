/*
 * Xcode workspace and build lifecycle callbacks, all no-op defaults, so implementers override only
 * what they need.
 */
package com.jetbrains.cidr.xcode.model;

public interface XcodeProjectListener {
  default void workspaceOpened() {
  }

  default void switchedOpenContainer() {
  }

  default void workspaceChanged(XcodeProjectEvent event) {
  }

  default void buildFinished() {
  }
}
