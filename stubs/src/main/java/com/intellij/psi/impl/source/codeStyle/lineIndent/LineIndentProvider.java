// Stand-in for the host platform's LineIndentProvider: gives the indent of a new or re-indented line from the editor's tokens.
package com.intellij.psi.impl.source.codeStyle.lineIndent;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LineIndentProvider {
  /** The indent text of the line whose start is the offset; null where the provider leaves it to the formatter. */
  @Nullable String getLineIndent(@NotNull Project project, @NotNull Editor editor, @Nullable Language language, int offset);

  boolean isSuitableForLanguage(@NotNull Language language);
}
