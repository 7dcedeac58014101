/*
 * Models a target's Rez build phase, which only reports its phase type.
 */
package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;

/**
 * The build phase of kind PBXRezBuildPhase.
 */
public class PBXRezBuildPhase extends PBXBuildPhase {
  public PBXRezBuildPhase(@NotNull PBXProjectFile file) {
    super(file);
  }

  @NotNull
  @Override
  public PhaseType getType() {
    // PBXTarget.getBuildPhases(type) selects phases whose type equals this one.
    return Type.REZ;
  }
}
