// Stand-in for the host platform's SemanticEditorPosition: a place among an editor's tokens, read as the syntax elements a language maps its token types to.
package com.intellij.psi.impl.source.codeStyle;

import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

public class SemanticEditorPosition {
  /** A kind of token as the indent rules see it. */
  public interface SyntaxElement {
  }

  public interface Rule {
    boolean check(@NotNull SemanticEditorPosition position);
  }

  private final EditorEx myEditor;
  private final BiFunction<EditorEx, Integer, HighlighterIterator> myIteratorFactory;
  private final Function<IElementType, SyntaxElement> myTypeMapper;
  private final HighlighterIterator myIterator;
  /** The offset reported once the iterator has left the tokens: 0 before the first, the text's length after the last. */
  private int myEndOffset;

  private SemanticEditorPosition(@NotNull EditorEx editor, int offset,
                                 @NotNull BiFunction<EditorEx, Integer, HighlighterIterator> iteratorFactory,
                                 @NotNull Function<IElementType, SyntaxElement> typeMapper) {
    myEditor = editor;
    myIteratorFactory = iteratorFactory;
    myTypeMapper = typeMapper;
    myIterator = iteratorFactory.apply(editor, offset);
    myEndOffset = getChars().length();
  }

  /** The position at the token holding the offset; the iterator comes from the factory, the elements from the mapper. */
  public static @NotNull SemanticEditorPosition createEditorPosition(@NotNull EditorEx editor, int offset,
                                                                     @NotNull BiFunction<EditorEx, Integer, HighlighterIterator> iteratorFactory,
                                                                     @NotNull Function<IElementType, SyntaxElement> typeMapper) {
    return new SemanticEditorPosition(editor, offset, iteratorFactory, typeMapper);
  }

  public @NotNull EditorEx getEditor() {
    return myEditor;
  }

  public @NotNull CharSequence getChars() {
    return myEditor.getDocument().getCharsSequence();
  }

  public boolean isAtEnd() {
    return myIterator.atEnd();
  }

  public int getStartOffset() {
    return isAtEnd() ? myEndOffset : myIterator.getStart();
  }

  public @Nullable SyntaxElement getCurrElement() {
    return isAtEnd() ? null : myTypeMapper.apply(myIterator.getTokenType());
  }

  public boolean isAt(@NotNull SyntaxElement element) {
    return !isAtEnd() && myTypeMapper.apply(myIterator.getTokenType()) == element;
  }

  public boolean isAt(@NotNull IElementType tokenType) {
    return !isAtEnd() && myIterator.getTokenType() == tokenType;
  }

  public boolean isAtAnyOf(SyntaxElement @NotNull ... elements) {
    SyntaxElement current = getCurrElement();
    if (current == null) return false;
    for (SyntaxElement element : elements) {
      if (element == current) return true;
    }
    return false;
  }

  /** Whether the token here runs over a line break. */
  public boolean isAtMultiline() {
    if (isAtEnd()) return false;
    CharSequence chars = getChars();
    for (int i = myIterator.getStart(); i < Math.min(myIterator.getEnd(), chars.length()); i++) {
      if (chars.charAt(i) == '\n') return true;
    }
    return false;
  }

  public boolean isAtMultiline(@NotNull SyntaxElement element) {
    return isAt(element) && isAtMultiline();
  }

  public boolean matchesRule(@NotNull Rule rule) {
    return rule.check(this);
  }

  public void moveBefore() {
    if (isAtEnd()) return;
    myIterator.retreat();
    myEndOffset = 0;
  }

  public void moveAfter() {
    if (isAtEnd()) return;
    myIterator.advance();
    myEndOffset = getChars().length();
  }

  public @NotNull SemanticEditorPosition copy() {
    SemanticEditorPosition copy = new SemanticEditorPosition(myEditor, isAtEnd() ? getChars().length() : getStartOffset(),
                                                             myIteratorFactory, myTypeMapper);
    copy.myEndOffset = myEndOffset;
    return copy;
  }

  public @NotNull SemanticEditorPosition before() {
    SemanticEditorPosition copy = copy();
    copy.moveBefore();
    return copy;
  }

  public @NotNull SemanticEditorPosition after() {
    SemanticEditorPosition copy = copy();
    copy.moveAfter();
    return copy;
  }

  /** A copy moved one token back if it is at the element. */
  public @NotNull SemanticEditorPosition beforeOptional(@NotNull SyntaxElement element) {
    SemanticEditorPosition copy = copy();
    if (copy.isAt(element)) copy.moveBefore();
    return copy;
  }

  /** A copy moved back over every token that is one of the elements. */
  public @NotNull SemanticEditorPosition beforeOptionalMix(SyntaxElement @NotNull ... elements) {
    SemanticEditorPosition copy = copy();
    while (copy.isAtAnyOf(elements)) copy.moveBefore();
    return copy;
  }

  public @NotNull SemanticEditorPosition afterOptional(@NotNull SyntaxElement element) {
    SemanticEditorPosition copy = copy();
    if (copy.isAt(element)) copy.moveAfter();
    return copy;
  }

  public @NotNull SemanticEditorPosition afterOptionalMix(SyntaxElement @NotNull ... elements) {
    SemanticEditorPosition copy = copy();
    while (copy.isAtAnyOf(elements)) copy.moveAfter();
    return copy;
  }

  /**
   * Moves back, within the line, to the nearest token that is one of the elements and returns it; null, with the
   * position at the line break or the start, when there is none.
   */
  public @Nullable SyntaxElement elementAfterOnSameLine(SyntaxElement @NotNull ... elements) {
    moveBefore();
    while (!isAtEnd() && !isAtMultiline()) {
      if (isAtAnyOf(elements)) return getCurrElement();
      moveBefore();
    }
    return null;
  }

  public boolean isAfterOnSameLine(SyntaxElement @NotNull ... elements) {
    return elementAfterOnSameLine(elements) != null;
  }

  /**
   * Moves back to just before the left bracket that is not closed before this position (from a right bracket: the
   * one that opens it), skipping nested pairs.
   */
  public void moveBeforeParentheses(@NotNull SyntaxElement leftParenthesis, @NotNull SyntaxElement rightParenthesis) {
    int depth = 0;
    while (!isAtEnd()) {
      if (isAt(rightParenthesis)) {
        depth++;
      }
      else if (isAt(leftParenthesis) && --depth <= 0) {
        moveBefore();
        return;
      }
      moveBefore();
    }
  }

  /**
   * Moves back to the left bracket that is not closed before this position, skipping nested pairs; stops earlier at
   * the first position the condition holds for.
   */
  public void moveToLeftParenthesisBackwardsSkippingNestedWithPredicate(@NotNull SyntaxElement leftParenthesis,
                                                                       @NotNull SyntaxElement rightParenthesis,
                                                                       @NotNull Predicate<SemanticEditorPosition> terminationCondition) {
    int depth = 0;
    while (!isAtEnd() && !terminationCondition.test(this)) {
      if (isAt(rightParenthesis)) {
        depth++;
      }
      else if (isAt(leftParenthesis)) {
        if (depth == 0) return;
        depth--;
      }
      moveBefore();
    }
  }
}
