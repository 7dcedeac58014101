package com.jetbrains.cidr.xcode.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dependency of a target on another target.
 */
public class PBXTargetDependency extends PBXObject {
  public PBXTargetDependency(@NotNull PBXProjectFile file) {
    super(file);
  }

  @Nullable
  public PBXTarget getTarget() {
    return resolveAttribute("target", PBXTarget.class);
  }

  @Override
  public String getComment() {
    return "PBXTargetDependency";
  }
}
