// Stand-in for the C/C++/Objective-C language engine's CLanguageKind: the C family dialects.
package com.jetbrains.cidr.lang;

public enum CLanguageKind implements OCLanguageKind {
  C(false, false),
  CPP(true, false),
  OBJ_C(false, true),
  OBJ_CPP(true, true);

  private final boolean cpp;
  private final boolean objC;

  CLanguageKind(boolean cpp, boolean objC) {
    this.cpp = cpp;
    this.objC = objC;
  }

  @Override
  public boolean isCpp() {
    return cpp;
  }

  @Override
  public boolean isObjC() {
    return objC;
  }

  @Override
  public boolean isCuda() {
    return false;
  }
}
