package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;

/**
 * A group of the project tree of kind XCVersionGroup.
 */
public class XCVersionGroup extends PBXCompositeGroup {
  public XCVersionGroup(@NotNull PBXProjectFile file) {
    super(file);
  }
}
