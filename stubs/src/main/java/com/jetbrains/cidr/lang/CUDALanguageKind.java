// Stand-in for the C-family language engine's CUDALanguageKind.
package com.jetbrains.cidr.lang;

import org.jetbrains.annotations.NotNull;

public enum CUDALanguageKind implements OCLanguageKind {
  CUDA;

  @Override
  public @NotNull String getDisplayName() {
    return "CUDA";
  }

  @Override
  public @NotNull String getDefaultSourceExtension() {
    return "cu";
  }

  @Override
  public boolean isCpp() {
    return true;
  }

  @Override
  public boolean isCuda() {
    return true;
  }

  @Override
  public boolean isObjC() {
    return false;
  }
}
