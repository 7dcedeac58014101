/*
 * A build phase of the Frameworks kind.
 */
package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;

/**
 * The build phase of kind PBXFrameworksBuildPhase.
 */
public class PBXFrameworksBuildPhase extends PBXBuildPhase {
  public PBXFrameworksBuildPhase(@NotNull PBXProjectFile file) {
    super(file);
  }

  @NotNull
  @Override
  public PhaseType getType() {
    // suitablePhase sends library extensions here, and linkFramework creates such a phase when a
    // target lacks one.
    return Type.FRAMEWORKS;
  }
}
