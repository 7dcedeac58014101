// Stand-in for the host platform's IndentCalculator: the indent text of a line as the indent of a base line plus an indent.
package com.intellij.psi.impl.source.codeStyle.lineIndent;

import com.intellij.application.options.CodeStyle;
import com.intellij.formatting.Indent;
import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.impl.source.codeStyle.SemanticEditorPosition;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IndentCalculator {
  /** Gives an offset in the line whose indent is the base, or -1 for no base. */
  public interface BaseLineOffsetCalculator {
    int getOffsetInBaseIndentLine(@NotNull SemanticEditorPosition currPosition);
  }

  /**
   * The line before the position's line; a line break's whitespace starts on that line already (after blank lines,
   * on the last line with text).
   */
  public static final BaseLineOffsetCalculator LINE_BEFORE = currPosition -> {
    if (currPosition.isAtEnd()) return -1;
    if (currPosition.isAtMultiline()) return currPosition.getStartOffset();
    Document document = currPosition.getEditor().getDocument();
    int line = document.getLineNumber(currPosition.getStartOffset());
    return line == 0 ? -1 : document.getLineStartOffset(line - 1);
  };

  private final Project myProject;
  private final Editor myEditor;
  private final BaseLineOffsetCalculator myBaseLineOffsetCalculator;
  private final Indent myIndent;

  public IndentCalculator(@NotNull Project project, @NotNull Editor editor, @NotNull BaseLineOffsetCalculator baseLineOffsetCalculator,
                          @NotNull Indent indent) {
    myProject = project;
    myEditor = editor;
    myBaseLineOffsetCalculator = baseLineOffsetCalculator;
    myIndent = indent;
  }

  /** The base line's indent followed by the spaces of the indent, by the language's indent options. */
  public @NotNull String getIndentString(@Nullable Language language, @NotNull SemanticEditorPosition currPosition) {
    CommonCodeStyleSettings.IndentOptions options = CodeStyle.getSettings(myProject).getCommonSettings(language).getIndentOptions();
    int spaces = switch (myIndent.getType()) {
      case NORMAL -> options.INDENT_SIZE;
      case CONTINUATION, CONTINUATION_WITHOUT_FIRST -> options.CONTINUATION_INDENT_SIZE;
      case SPACES -> myIndent.getSpaces();
      case LABEL, ABSOLUTE_LABEL -> options.LABEL_INDENT_SIZE;
      default -> 0;
    };
    return getBaseIndent(currPosition) + " ".repeat(Math.max(spaces, 0));
  }

  /** The spaces and tabs that begin the base line. */
  protected @NotNull String getBaseIndent(@NotNull SemanticEditorPosition currPosition) {
    int offset = myBaseLineOffsetCalculator.getOffsetInBaseIndentLine(currPosition);
    if (offset < 0) return "";
    Document document = myEditor.getDocument();
    CharSequence chars = document.getCharsSequence();
    int start = document.getLineStartOffset(document.getLineNumber(Math.min(offset, chars.length())));
    int end = start;
    while (end < chars.length() && (chars.charAt(end) == ' ' || chars.charAt(end) == '\t')) end++;
    return chars.subSequence(start, end).toString();
  }
}
