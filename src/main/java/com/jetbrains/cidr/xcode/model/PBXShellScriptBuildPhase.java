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

  /**
   * The input file lists of the script ({@code inputFileListPaths}), their build settings expanded, as files.
   */
  @NotNull
  public java.util.List<java.io.File> getInputFilesList(@NotNull com.jetbrains.cidr.xcode.frameworks.buildSystem.BuildSettingsResolver resolver) {
    java.util.List<java.io.File> result = new java.util.ArrayList<>();
    for (String each : getAttributeList("inputFileListPaths", String.class, java.util.Collections.emptyList())) {
      String path = resolver.resolvePath(each);
      if (!path.isEmpty()) result.add(new java.io.File(path));
    }
    return result;
  }
}
