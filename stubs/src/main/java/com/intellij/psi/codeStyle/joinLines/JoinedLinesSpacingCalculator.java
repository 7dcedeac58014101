// Stand-in for the host platform's JoinedLinesSpacingCalculator: the spaces put between two lines that are joined.
package com.intellij.psi.codeStyle.joinLines;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public interface JoinedLinesSpacingCalculator {
  /** The spaces at the offset where the lines meet; -1 leaves it to the formatter. */
  int getJoinedLinesSpacing(@NotNull Project project, @NotNull Editor editor, Language language, int offset);
}
