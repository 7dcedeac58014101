package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;

/**
 * A custom rule of a target telling how files of a kind are processed.
 */
public class PBXBuildRule extends PBXObject {
  public PBXBuildRule(@NotNull PBXProjectFile file) {
    super(file);
  }

  @Override
  public String getComment() {
    return "PBXBuildRule";
  }
}
