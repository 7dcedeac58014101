package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;

/**
 * The build phase of kind PBXCopyFilesBuildPhase.
 */
public class PBXCopyFilesBuildPhase extends PBXBuildPhase {
  public PBXCopyFilesBuildPhase(@NotNull PBXProjectFile file) {
    super(file);
  }

  @NotNull
  @Override
  public PhaseType getType() {
    return Type.COPY_FILES;
  }
}
