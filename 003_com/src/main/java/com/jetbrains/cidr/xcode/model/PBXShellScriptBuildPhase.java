package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;

/**
 * The build phase of kind PBXShellScriptBuildPhase.
 */
public class PBXShellScriptBuildPhase extends PBXBuildPhase {
  public PBXShellScriptBuildPhase(@NotNull PBXProjectFile file) {
    super(file);
  }

  @NotNull
  @Override
  public PhaseType getType() {
    return Type.SHELL_SCRIPT;
  }
}
