// Stand-in for the host platform's JavaLikeLangLineIndentProvider: the indent of a line in a brace language, read from the editor's tokens that the language maps to syntax elements.
package com.intellij.psi.impl.source.codeStyle.lineIndent;

import com.intellij.formatting.Indent;
import com.intellij.formatting.Indent.Type;
import com.intellij.lang.Language;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.project.Project;
import com.intellij.psi.impl.source.codeStyle.SemanticEditorPosition;
import com.intellij.psi.impl.source.codeStyle.SemanticEditorPosition.SyntaxElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.psi.impl.source.codeStyle.lineIndent.IndentCalculator.LINE_BEFORE;

public abstract class JavaLikeLangLineIndentProvider implements LineIndentProvider {
  public enum JavaLikeElement implements SyntaxElement {
    Whitespace,
    Semicolon,
    BlockOpeningBrace,
    BlockClosingBrace,
    ArrayOpeningBracket,
    ArrayClosingBracket,
    RightParenthesis,
    LeftParenthesis,
    Colon,
    SwitchCase,
    SwitchDefault,
    IfKeyword,
    ElseKeyword,
    ForKeyword,
    DoKeyword,
    BlockComment,
    LineComment,
    Comma,
    TryKeyword
  }

  @Override
  public @Nullable String getLineIndent(@NotNull Project project, @NotNull Editor editor, @Nullable Language language, int offset) {
    IndentCalculator calculator = getIndent(project, editor, language, offset);
    return calculator != null ? calculator.getIndentString(language, getPosition(editor, offset)) : null;
  }

  /** The syntax element of a token type, null for a token the rules do not name. */
  protected abstract @Nullable SyntaxElement mapType(@NotNull IElementType tokenType);

  /**
   * The indent of a line from the tokens around the offset: a closing brace that begins the line lines up with the start of its
   * block's statement; after the header of a for-like construction, a case label or an if/for/else/do without a brace the
   * line is indented from the line before; null where these rules say nothing.
   */
  protected @Nullable IndentCalculator getIndent(@NotNull Project project, @NotNull Editor editor, @Nullable Language language, int offset) {
    SemanticEditorPosition position = getPosition(editor, offset);
    if (!position.isAtMultiline(JavaLikeElement.Whitespace)) return null;
    IndentCalculatorFactory factory = new IndentCalculatorFactory(project, editor);
    SemanticEditorPosition next = position.after();
    if (next.isAt(JavaLikeElement.BlockClosingBrace) && next.getStartOffset() >= offset &&
        !position.getChars().subSequence(offset, next.getStartOffset()).toString().contains("\n")) {
      return factory.createIndentCalculator(Type.NONE, currPosition -> {
        SemanticEditorPosition blockStart = next.copy();
        blockStart.moveBeforeParentheses(JavaLikeElement.BlockOpeningBrace, JavaLikeElement.BlockClosingBrace);
        return blockStart.isAtEnd() ? -1 : getBlockStatementStartOffset(blockStart);
      });
    }
    SemanticEditorPosition last =
      position.before().beforeOptionalMix(JavaLikeElement.Whitespace, JavaLikeElement.LineComment, JavaLikeElement.BlockComment);
    if (last.isAt(JavaLikeElement.Semicolon) && isInsideForLikeConstruction(last)) {
      return factory.createIndentCalculator(Type.CONTINUATION, LINE_BEFORE);
    }
    if (last.isAt(JavaLikeElement.Colon) && isColonAfterLabelOrCase(last)) {
      return factory.createIndentCalculator(Type.NORMAL, LINE_BEFORE);
    }
    if (last.isAtAnyOf(JavaLikeElement.ElseKeyword, JavaLikeElement.DoKeyword)) {
      return factory.createIndentCalculator(Type.NORMAL, LINE_BEFORE);
    }
    if (last.isAt(JavaLikeElement.RightParenthesis)) {
      SemanticEditorPosition header = last.copy();
      header.moveBeforeParentheses(JavaLikeElement.LeftParenthesis, JavaLikeElement.RightParenthesis);
      if (header.beforeOptionalMix(JavaLikeElement.Whitespace).isAtAnyOf(JavaLikeElement.IfKeyword, JavaLikeElement.ForKeyword)) {
        return factory.createIndentCalculator(Type.NORMAL, LINE_BEFORE);
      }
    }
    return null;
  }

  /** The indent of the lines of a block; one step unless a language says otherwise. */
  protected @Nullable Indent getIndentInBlock(@NotNull Project project, @Nullable Language language,
                                              @NotNull SemanticEditorPosition blockStartPosition) {
    return getDefaultIndentFromType(Type.NORMAL);
  }

  protected boolean dropIndentAfterReturnLike(@NotNull SemanticEditorPosition statementBeforeSemicolon) {
    return false;
  }

  protected boolean isColonAfterLabelOrCase(@NotNull SemanticEditorPosition position) {
    return false;
  }

  protected boolean isInsideForLikeConstruction(@NotNull SemanticEditorPosition position) {
    return false;
  }

  protected boolean isIndentProvider(@NotNull SemanticEditorPosition position, boolean ignoreLabels) {
    return true;
  }

  protected @NotNull HighlighterIterator getIteratorAtPosition(@NotNull EditorEx editor, int offset) {
    return editor.getHighlighter().createIterator(offset);
  }

  /** The position at the offset; an offset in or just after whitespace is taken to be in that whitespace. */
  protected @NotNull SemanticEditorPosition getPosition(@NotNull Editor editor, int offset) {
    EditorEx editorEx = (EditorEx)editor;
    if (offset > 0) {
      SemanticEditorPosition before = SemanticEditorPosition.createEditorPosition(editorEx, offset - 1, this::getIteratorAtPosition, this::mapType);
      if (before.isAt(JavaLikeElement.Whitespace)) return before;
    }
    return SemanticEditorPosition.createEditorPosition(editorEx, offset, this::getIteratorAtPosition, this::mapType);
  }

  /**
   * The offset of the first token of the statement the position is in (of the block statement when it is at the
   * block's closing brace): back to the end of the statement before it, skipping bracketed parts.
   */
  protected int getBlockStatementStartOffset(@NotNull SemanticEditorPosition position) {
    SemanticEditorPosition p = position.copy();
    if (p.isAt(JavaLikeElement.Semicolon)) p.moveBefore();
    else if (p.isAt(JavaLikeElement.BlockClosingBrace)) p.moveBeforeParentheses(JavaLikeElement.BlockOpeningBrace, JavaLikeElement.BlockClosingBrace);
    while (!p.isAtEnd()) {
      if (p.isAt(JavaLikeElement.RightParenthesis)) {
        p.moveBeforeParentheses(JavaLikeElement.LeftParenthesis, JavaLikeElement.RightParenthesis);
        continue;
      }
      if (p.isAt(JavaLikeElement.ArrayClosingBracket)) {
        p.moveBeforeParentheses(JavaLikeElement.ArrayOpeningBracket, JavaLikeElement.ArrayClosingBracket);
        continue;
      }
      if (p.isAtAnyOf(JavaLikeElement.Semicolon, JavaLikeElement.BlockOpeningBrace, JavaLikeElement.BlockClosingBrace) ||
          p.isAt(JavaLikeElement.Colon) && isColonAfterLabelOrCase(p)) {
        break;
      }
      p.moveBefore();
    }
    SemanticEditorPosition start = p.isAtEnd() ? SemanticEditorPosition.createEditorPosition(position.getEditor(), 0, this::getIteratorAtPosition, this::mapType)
                                                : p.after();
    start = start.afterOptionalMix(JavaLikeElement.Whitespace, JavaLikeElement.LineComment, JavaLikeElement.BlockComment);
    return start.isAtEnd() ? 0 : start.getStartOffset();
  }

  /** The start of the statement that owns the block the position is in; -1 outside any block. */
  protected int getDeepBlockStatementStartOffset(@NotNull SemanticEditorPosition position) {
    SemanticEditorPosition blockStart = position.copy();
    blockStart.moveBeforeParentheses(JavaLikeElement.BlockOpeningBrace, JavaLikeElement.BlockClosingBrace);
    return blockStart.isAtEnd() ? -1 : getBlockStatementStartOffset(blockStart);
  }

  protected static @Nullable Indent getDefaultIndentFromType(@Nullable Type type) {
    return type == null ? null : Indent.getIndent(type, 0, false, false);
  }

  /** Makes the calculators of one indent request. */
  protected static class IndentCalculatorFactory {
    private final Project myProject;
    private final Editor myEditor;

    public IndentCalculatorFactory(@NotNull Project project, @NotNull Editor editor) {
      myProject = project;
      myEditor = editor;
    }

    public @Nullable IndentCalculator createIndentCalculator(@Nullable Type indentType,
                                                             @NotNull IndentCalculator.BaseLineOffsetCalculator baseLineOffsetCalculator) {
      return createIndentCalculator(getDefaultIndentFromType(indentType), baseLineOffsetCalculator);
    }

    public @Nullable IndentCalculator createIndentCalculator(@Nullable Indent indent,
                                                             @NotNull IndentCalculator.BaseLineOffsetCalculator baseLineOffsetCalculator) {
      return indent == null ? null : new IndentCalculator(myProject, myEditor, baseLineOffsetCalculator, indent);
    }
  }
}
