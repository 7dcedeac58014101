package com.jetbrains.cidr.lang.daemon.clang.format;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.modifier.TransientCodeStyleSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

/**
 * Formats files with clang-format and reads its configuration for a file, for the file types it
 * applies to; the registered providers are asked in turn.
 */
public interface ClangFormatChangeSettingsProvider {
  ExtensionPointName<ClangFormatChangeSettingsProvider> EP_NAME = ExtensionPointName.create("cidr.lang.clangFormatChangeSettingsProvider");

  /** The clang-format configuration that applies to the file, or a text starting with "# Error:". */
  @NotNull String findClangFormatContent(@NotNull Project project, @NotNull VirtualFile vfCodeFile);

  /** Puts the clang-format options into the code style settings; true when anything changed. */
  boolean applyCollectedSettings(@NotNull TransientCodeStyleSettings settings, @NotNull Map<String, Object> formattingOptionValue);

  boolean isApplicable(@NotNull Project project, @NotNull FileType fileType);

  boolean isActive(@NotNull Project project, @NotNull FileType fileType);

  /** Formats the range of the file; the range after formatting, or null when it cannot be told. */
  @Nullable TextRange format(@NotNull PsiFile source, @NotNull TextRange range, @Nullable String style, boolean canChangeWhiteSpacesOnly);

  /** The indent of the line that starts at the offset; null when the provider cannot tell. */
  default @Nullable String indent(@NotNull PsiFile source, int lineStartOffset, @Nullable String style) {
    return null;
  }

  /** The .clang-format file a configuration text came from. */
  @Nullable VirtualFile extractClangFormatFile(@NotNull String clangFormatExtendedContext);

  /** The first registered provider that applies to the file type. */
  static @Nullable ClangFormatChangeSettingsProvider findApplicableFormatProvider(@NotNull Project project, @NotNull FileType fileType) {
    for (ClangFormatChangeSettingsProvider provider : EP_NAME.getExtensionList()) {
      if (provider.isApplicable(project, fileType)) return provider;
    }
    return null;
  }

  /**
   * The project's code style as .clang-format text: the LLVM base style with the indents, tabs and
   * right margin of the settings.
   */
  static @NotNull String convertCurrentCodeStyleToClangFormat(@NotNull Project project, @NotNull CodeStyleSettings settings) {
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
