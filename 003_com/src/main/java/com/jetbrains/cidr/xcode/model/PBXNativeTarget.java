package com.jetbrains.cidr.xcode.model;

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
}
