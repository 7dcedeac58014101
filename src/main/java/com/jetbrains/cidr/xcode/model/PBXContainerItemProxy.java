package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;

/**
 * Points at an object of this or a linked project (a target dependency or a referenced product).
 */
public class PBXContainerItemProxy extends PBXObject {
  public PBXContainerItemProxy(@NotNull PBXProjectFile file) {
    super(file);
  }

  @Override
  public String getComment() {
    return "PBXContainerItemProxy";
  }
}
