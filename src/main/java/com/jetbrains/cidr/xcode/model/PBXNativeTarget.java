package com.jetbrains.cidr.xcode.model;

import com.jetbrains.cidr.xcode.frameworks.ApplePlatform;
import com.jetbrains.cidr.xcode.frameworks.AppleProductType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A target built from its sources by the build phases (application, library, framework, test bundle...).
 */
public class PBXNativeTarget extends PBXTarget {
  public PBXNativeTarget(@NotNull PBXProjectFile file) {
    super(file);
  }

  /**
   * The product type identifier, e.g. {@code com.apple.product-type.application}.
   */
  @Nullable
  public String getProductType() {
    return getString("productType");
  }

  /**
   * The product type of this target as the platform's specifications describe it, else null.
   */
  @Nullable
  public AppleProductType getProductType(@Nullable ApplePlatform platform) {
    return platform == null ? null : platform.findProductType(getProductType());
  }

  @Override
  public boolean isExecutable() {
    return AppleProductType.isExecutableIdentifier(getProductType());
  }

  /**
   * The product type identifier; the same as {@link #getProductType()}.
   */
  @Nullable
  public String getProductTypeId() {
    return getProductType();
  }

  /**
   * Whether the target builds a framework (dynamic or static).
   */
  public boolean isFramework() {
    String type = getProductType();
    return "com.apple.product-type.framework".equals(type) || "com.apple.product-type.framework.static".equals(type);
  }

  /**
   * Whether the target builds a static library.
   */
  public boolean isStaticLibrary() {
    return "com.apple.product-type.library.static".equals(getProductType());
  }

  /**
   * The headers of the target's headers phases: the public and private ones, and with
   * {@code includeProjectHeaders} also those marked for the project only.
   */
  @NotNull
  public java.util.List<PBXReference> getHeaders(boolean includeProjectHeaders) {
    java.util.List<PBXReference> result = new java.util.ArrayList<>();
    for (PBXBuildPhase phase : getBuildPhases(PBXBuildPhase.Type.HEADERS)) {
      for (PBXBuildFile file : phase.getFiles()) {
        PBXReference ref = file.getFileRef();
        if (ref == null) continue;
        Object attributes = file.getSetting("ATTRIBUTES");
        boolean exported = attributes instanceof java.util.List<?> list && (list.contains("Public") || list.contains("Private"));
        if (exported || includeProjectHeaders) result.add(ref);
      }
    }
    return result;
  }
}
