/*
 * Models a target's resources build phase, whose only behavior is reporting its phase type.
 */
package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;

/**
 * The build phase of kind PBXResourcesBuildPhase.
 */
public class PBXResourcesBuildPhase extends PBXBuildPhase {
  public PBXResourcesBuildPhase(@NotNull PBXProjectFile file) {
    super(file);
  }

  @NotNull
  @Override
  public PhaseType getType() {
    // PBXTarget.getBuildPhase(type) matches phases by comparing this value.
    return Type.RESOURCES;
  }
}
