package com.jetbrains.cidr.execution.testing.tcatch;

/**
 * Catch helpers shared by the linker. The internal Catch version indexes the section name
 * decoders of {@link CidrCatchTestLinker}: Catch 1 and Catch 2 indent the "Given:"/"When:"/...
 * prefixes of BDD section names differently, Catch 3 prints them as written.
 */
public final class CidrCatchTestUtil {
  public static final int CATCH_1 = 0;
  public static final int CATCH_2 = 1;
  public static final int CATCH_3 = 2;

  private CidrCatchTestUtil() {
  }

  public static int getInternalCatchVersion() {
    return CATCH_3;
  }
}
