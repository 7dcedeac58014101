package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;

/**
 * A group that stands for one file made of its children (the localized variants of a
 * PBXVariantGroup, the model versions of an XCVersionGroup); it holds no files of its own.
 */
public class PBXCompositeGroup extends PBXGroup {
  public PBXCompositeGroup(@NotNull PBXProjectFile file) {
    super(file);
  }
}
