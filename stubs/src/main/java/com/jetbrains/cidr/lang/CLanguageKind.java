// Stand-in for the C-family language engine's CLanguageKind: C, C++, Objective-C and Objective-C++.
package com.jetbrains.cidr.lang;

import org.jetbrains.annotations.NotNull;

public enum CLanguageKind implements OCLanguageKind {
  C("C", "c", false, false),
  CPP("C++", "cpp", true, false),
  OBJ_C("Objective-C", "m", false, true),
  OBJ_CPP("Objective-C++", "mm", true, true);

  private final String displayName;
  private final String defaultSourceExtension;
  private final boolean cpp;
  private final boolean objC;

  CLanguageKind(String displayName, String defaultSourceExtension, boolean cpp, boolean objC) {
    this.displayName = displayName;
    this.defaultSourceExtension = defaultSourceExtension;
    this.cpp = cpp;
    this.objC = objC;
  }

  @Override
  public @NotNull String getDisplayName() {
    return displayName;
  }

  @Override
  public @NotNull String getDefaultSourceExtension() {
    return defaultSourceExtension;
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

  /** The widest kind: C++ together with Objective-C. */
  public static @NotNull CLanguageKind maxLanguage() {
    return OBJ_CPP;
  }
}
