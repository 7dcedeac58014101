package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;

/**
 * A target that only groups other targets.
 */
public class PBXAggregateTarget extends PBXTarget {
  public PBXAggregateTarget(@NotNull PBXProjectFile file) {
    super(file);
  }
}
