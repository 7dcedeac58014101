// Stand-in for the C/C++/Objective-C language engine's CUDALanguageKind: the CUDA dialect, a C++ one.
package com.jetbrains.cidr.lang;

public enum CUDALanguageKind implements OCLanguageKind {
  CUDA;

  @Override
  public boolean isCpp() {
    return true;
  }

  @Override
  public boolean isObjC() {
    return false;
  }

  @Override
  public boolean isCuda() {
    return true;
  }
}
