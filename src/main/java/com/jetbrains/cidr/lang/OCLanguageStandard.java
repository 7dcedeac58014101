package com.jetbrains.cidr.lang;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Locale;
import java.util.Map;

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

  /** True for a standard of the same language that is not older than the given one. */
  public boolean supports(@NotNull OCLanguageStandard standard) {
    return myCpp == standard.myCpp && compareTo(standard) >= 0;
  }

  @NotNull
  public static OCLanguageStandard latestC() {
    return C23;
  }

  @NotNull
  public static OCLanguageStandard latestCpp() {
    return CPP23;
  }

  private static final Map<String, OCLanguageStandard> C_VERSIONS = Map.of(
    "89", C89, "90", C89, "99", C99, "9x", C99, "11", C11, "1x", C11, "17", C17, "18", C17, "23", C23, "2x", C23);
  private static final Map<String, OCLanguageStandard> CPP_VERSIONS = Map.ofEntries(
    Map.entry("98", CPP98), Map.entry("03", CPP98), Map.entry("11", CPP11), Map.entry("0x", CPP11), Map.entry("14", CPP14),
    Map.entry("1y", CPP14), Map.entry("17", CPP17), Map.entry("1z", CPP17), Map.entry("20", CPP20), Map.entry("2a", CPP20),
    Map.entry("23", CPP23), Map.entry("2b", CPP23), Map.entry("latest", CPP23));

  /**
   * The standard that the last standard switch among compiler switches names: -std=c++20, -std=gnu11,
   * --std=c99 or MSVC's /std:c++latest; null when none names a known standard.
   */
  @Nullable
  public static OCLanguageStandard findLanguageStandard(@NotNull List<String> switches) {
    OCLanguageStandard result = null;
    for (String each : switches) {
      String value = each.toLowerCase(Locale.ROOT);
      boolean msvc = value.startsWith("/std:") || value.startsWith("-std:");
      if (msvc || value.startsWith("-std=") || value.startsWith("--std=")) {
        String name = value.substring(value.indexOf(msvc ? ':' : '=') + 1);
        OCLanguageStandard standard = parse(name);
        if (standard != null) result = standard;
      }
    }
    return result;
  }

  @Nullable
  private static OCLanguageStandard parse(@NotNull String name) {
    for (String prefix : new String[]{"c++", "gnu++"}) {
      if (name.startsWith(prefix)) return CPP_VERSIONS.get(name.substring(prefix.length()));
    }
    for (String prefix : new String[]{"c", "gnu"}) {
      if (name.startsWith(prefix)) return C_VERSIONS.get(name.substring(prefix.length()));
    }
    return null;
  }
}
