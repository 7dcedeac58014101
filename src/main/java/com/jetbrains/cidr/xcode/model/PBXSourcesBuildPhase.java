/*
 * Models a target's sources build phase, whose only behavior is reporting its phase type.
 */
package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;

/**
 * The build phase of kind PBXSourcesBuildPhase.
 */
public class PBXSourcesBuildPhase extends PBXBuildPhase {
  public PBXSourcesBuildPhase(@NotNull PBXProjectFile file) {
    super(file);
  }

  @NotNull
  @Override
  public PhaseType getType() {
    // PBXTarget.getSourceFiles collects the file references of every phase reporting this type.
    return Type.SOURCES;
  }
}
