package com.jetbrains.cidr.lang;

import org.jetbrains.annotations.NotNull;

/**
 * The C and C++ language standards, oldest first within each language.
 */
public enum OCLanguageStandard {
  C89(false), C99(false), C11(false), C17(false), C23(false),
  CPP98(true), CPP11(true), CPP14(true), CPP17(true), CPP20(true), CPP23(true);

  private final boolean myCpp;

  OCLanguageStandard(boolean cpp) {
    myCpp = cpp;
  }

  public boolean isCpp() {
    return myCpp;
  }

  @NotNull
  public static OCLanguageStandard latestC() {
    return C23;
  }

  @NotNull
  public static OCLanguageStandard latestCpp() {
    return CPP23;
  }
}
