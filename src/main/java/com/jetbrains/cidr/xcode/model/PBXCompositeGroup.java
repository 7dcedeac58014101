package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;

/**
 * A group that stands for one file in several forms (the variants of a localized file, the versions
 * of a data model): it is shown and chosen as a file, not as a folder of the project tree.
 */
public abstract class PBXCompositeGroup extends PBXGroup {
  protected PBXCompositeGroup(@NotNull PBXProjectFile file) {
    super(file);
  }
}
