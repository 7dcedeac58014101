package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;

/**
 * A group of the project tree of kind PBXVariantGroup.
 */
public class PBXVariantGroup extends PBXCompositeGroup {
  public PBXVariantGroup(@NotNull PBXProjectFile file) {
    super(file);
  }
}
