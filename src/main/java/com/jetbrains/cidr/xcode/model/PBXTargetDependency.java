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

  /**
   * The target depended on: the one named directly, else the one the target proxy points at when it lies in this
   * project file; null for a target of another project.
   */
  @Nullable
  public PBXTarget resolveTarget() {
    PBXTarget target = getTarget();
    if (target != null) return target;
    PBXContainerItemProxy proxy = resolveAttribute("targetProxy", PBXContainerItemProxy.class);
    if (proxy == null || !(proxy.resolveAttribute("containerPortal", PBXProject.class) instanceof PBXProject)) return null;
    String remoteId = proxy.getString("remoteGlobalIDString");
    if (remoteId == null) return null;
    for (PBXTarget each : getFile().getTargets(PBXTarget.class)) {
      if (each.getId().toString().equals(remoteId)) return each;
    }
    return null;
  }
}
