/*
 * A build phase of the AppleScript kind.
 */
package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;

/**
 * The build phase of kind PBXAppleScriptBuildPhase.
 */
public class PBXAppleScriptBuildPhase extends PBXBuildPhase {
  public PBXAppleScriptBuildPhase(@NotNull PBXProjectFile file) {
    super(file);
  }

  @NotNull
  @Override
  public PhaseType getType() {
    // Without a name attribute, getComment falls back to this type's name, AppleScript.
    return Type.APPLE_SCRIPT;
  }
}
