// Stand-in for the host platform's MacrosDialog: here only its macro filters.
package com.intellij.ide.macro;

import java.util.function.Predicate;

public final class MacrosDialog {
  private MacrosDialog() {
  }

  /** Adds the insert-macro button to a text field; with no dialog here, the field is left as it is. */
  public static void addTextFieldExtension(@org.jetbrains.annotations.NotNull com.intellij.ui.components.fields.ExtendableTextField textField,
                                           @org.jetbrains.annotations.NotNull Predicate<? super Macro> macroFilter,
                                           @org.jetbrains.annotations.Nullable java.util.Map<String, String> userMacros) {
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
