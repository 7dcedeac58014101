// Stand-in for the host platform's MacrosDialog: here only its macro filters.
package com.intellij.ide.macro;

import java.util.function.Predicate;

public final class MacrosDialog {
  private MacrosDialog() {
  }

  public static final class Filters {
    public static final Predicate<Macro> ALL = macro -> true;
    /** Macros whose value is a file path. */
    public static final Predicate<Macro> FILE_PATH = macro -> macro.getName().contains("File") || macro.getName().contains("Dir")
                                                              || macro.getName().contains("Path");

    private Filters() {
    }
  }
}
