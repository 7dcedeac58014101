package com.jetbrains.cidr.lang.daemon.clang.format;

import com.intellij.openapi.project.Project;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import org.jetbrains.annotations.NotNull;

public final class ClangFormatChangeSettingsProvider {
  private ClangFormatChangeSettingsProvider() {
  }

  /**
   * The project's code style as .clang-format text: the LLVM base style with the indents, tabs and
   * right margin of the settings.
   */
  public static @NotNull String convertCurrentCodeStyleToClangFormat(@NotNull Project project, @NotNull CodeStyleSettings settings) {
    CommonCodeStyleSettings.IndentOptions indent = settings.getIndentOptions();
    return "# Generated from the project code style\n" +
           "BasedOnStyle: LLVM\n" +
           "IndentWidth: " + indent.INDENT_SIZE + "\n" +
           "ContinuationIndentWidth: " + indent.CONTINUATION_INDENT_SIZE + "\n" +
           "TabWidth: " + indent.TAB_SIZE + "\n" +
           "UseTab: " + (indent.USE_TAB_CHARACTER ? "Always" : "Never") + "\n" +
           "ColumnLimit: " + settings.getDefaultRightMargin() + "\n";
  }
}
