package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;

/**
 * Visits the objects of a pbxproj file by kind; a visit returns false to stop.
 */
public class PbxObjectVisitor {
  public boolean visitObject(@NotNull PBXObject object) {
    return true;
  }

  public boolean visitBuildFile(@NotNull PBXBuildFile buildFile) {
    return visitObject(buildFile);
  }
}
