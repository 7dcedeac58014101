/*
 * A build phase of the Headers kind.
 */
package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;

/**
 * The build phase of kind PBXHeadersBuildPhase.
 */
public class PBXHeadersBuildPhase extends PBXBuildPhase {
  public PBXHeadersBuildPhase(@NotNull PBXProjectFile file) {
    super(file);
  }

  @NotNull
  @Override
  public PhaseType getType() {
    // Headers reach this phase only through an explicit phase type, because suitablePhase returns
    // null for them.
    return Type.HEADERS;
  }
}
