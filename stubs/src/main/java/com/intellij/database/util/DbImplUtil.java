// Stand-in for the host database tool's DbImplUtil: page-size helpers.
package com.intellij.database.util;

public final class DbImplUtil {
  private DbImplUtil() {
  }

  /** A page size of zero or less means "fetch every row". */
  public static boolean isPageSizeUnlimited(int pageSize) {
    return pageSize <= 0;
  }
}
