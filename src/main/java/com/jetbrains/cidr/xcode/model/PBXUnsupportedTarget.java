package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;

/**
 * A target of a kind the model does not know.
 */
public class PBXUnsupportedTarget extends PBXTarget {
  public PBXUnsupportedTarget(@NotNull PBXProjectFile file) {
    super(file);
  }
}
