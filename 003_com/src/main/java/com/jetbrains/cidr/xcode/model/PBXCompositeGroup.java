package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;

/**
 * A group that stands for one file in several forms (the variants of a localized file, the versions
 * of a data model): it is shown and chosen as a file, not as a folder of the project tree.
 */
public abstract class PBXCompositeGroup extends PBXGroup {
  protected PBXCompositeGroup(@NotNull PBXProjectFile file) {
 * A group that stands for one file made of its children (the localized variants of a
 * PBXVariantGroup, the model versions of an XCVersionGroup); it holds no files of its own.
 */
public class PBXCompositeGroup extends PBXGroup {
  public PBXCompositeGroup(@NotNull PBXProjectFile file) {
    super(file);
  }
}
