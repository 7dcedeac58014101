// Stand-in for the host platform's ExternalFormatProcessor: a formatter outside the IDE's own (clang-format, ...).
package com.intellij.psi.codeStyle;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ExternalFormatProcessor {
  ExtensionPointName<ExternalFormatProcessor> EP_NAME = ExtensionPointName.create("com.intellij.externalFormatProcessor");

  boolean activeForFile(@NotNull PsiFile source);

  /** The same with line breaks kept, no bulk update and no cursor. */
  default @Nullable TextRange format(@NotNull PsiFile source, @NotNull TextRange range, boolean canChangeWhiteSpacesOnly) {
    return format(source, range, canChangeWhiteSpacesOnly, true, false, -1);
  }

  default @Nullable TextRange format(@NotNull PsiFile source, @NotNull TextRange range, boolean canChangeWhiteSpacesOnly,
                                     boolean keepLineBreaks, boolean enableBulkUpdate, int cursorOffset) {
    return format(source, range, canChangeWhiteSpacesOnly);
  }

  @Nullable String indent(@NotNull PsiFile source, int lineStartOffset);

  @NotNull String getId();

  /** The registered external formatter with this id. */
  static @NotNull java.util.Optional<ExternalFormatProcessor> findExternalFormatter(@NotNull String id) {
    return EP_NAME.getExtensionList().stream().filter(processor -> id.equals(processor.getId())).findFirst();
  }

  /** Whether a registered external formatter is active for the file. */
  static boolean useExternalFormatter(@NotNull PsiFile source) {
    return EP_NAME.getExtensionList().stream().anyMatch(processor -> processor.activeForFile(source));
  }
}
