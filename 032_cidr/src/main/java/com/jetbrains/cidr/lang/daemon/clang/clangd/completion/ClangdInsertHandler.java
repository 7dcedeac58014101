/*
 * Applies a clangd completion item to the document when the user accepts it from the lookup.
 * handleInsert turns the item's main and additional LSP text edits into document replacements,
 * shifting their positions if the caret has moved since completion was requested. The edits are
 * applied bottom-up. When the label starts with a bracket, handleMatchingSignature reads lexer
 * tokens after the tail so that brackets already in the text are reused rather than duplicated.
 * After each replacement the caret, tab-out scopes and parameter info popup are adjusted, and for
 * include-path completions the closing delimiter is added and error highlights over the inserted
 * range are disposed.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.completion;

import com.intellij.codeInsight.AutoPopupController;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.editorActions.TabOutScopesTracker;
import com.intellij.codeInsight.highlighting.BraceMatchingUtil;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.SmartList;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangLanguageServiceUtils;
import com.jetbrains.cidr.lang.editor.OCTypedHandlerDelegate;
import com.jetbrains.cidr.lang.parser.OCTokenTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.TextEdit;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * One instance per completion item, holding what the request knew at trigger time so that
 * handleInsert can detect caret drift.
 */
public class ClangdInsertHandler implements InsertHandler<LookupElement> {
  /**
   * The clangd item whose textEdit, additionalTextEdits, label, kind and flags drive every
   * insertion decision below.
   */
  private final CLionCompletionItem completion;
  /**
   * Number of characters typed before the completion caret; subtracting it from the caret column
   * gives the column where the prefix starts.
   */
  private final int prefixLength;
  /**
   * Text of the character just before the prefix when completion was triggered; an empty value
   * disables the drift guard in handleInsert.
   */
  private final String charBeforePrefix;
  /**
   * LSP position of the caret when completion was requested, compared against the current start
   * offset to compute lineDiff and columnDiff.
   */
  private final Position completionCaretPosition;

  /**
   * Function, method and constructor kinds count, plus Text items flagged as macros whose label
   * begins with "(". These decide whether an inserted "()" gets the caret placed inside and a
   * parameter info popup.
   */
  private static boolean isFunctionLike(@NotNull CLionCompletionItem completion) {
    return completion.getKind() == CompletionItemKind.Function ||
           completion.getKind() == CompletionItemKind.Method ||
           completion.getKind() == CompletionItemKind.Constructor ||
           (completion.getKind() == CompletionItemKind.Text &&
            CLionCompletionFlags.isMacro(completion.getCLionFlags()) && completion.getLabel().startsWith("("));
  }

  @Contract(pure = true)
  ClangdInsertHandler(@NotNull CLionCompletionItem completion, int prefixLength, String charBeforePrefix,
                      Position completionCaretPosition) {
    this.completion = completion;
    this.prefixLength = prefixLength;
    this.charBeforePrefix = charBeforePrefix;
    this.completionCaretPosition = completionCaretPosition;
  }

  /**
   * The iterator must already be past the opening bracket, so balance starts at 1. For angle
   * brackets, "<<" and ">>" tokens count twice. For example, scanning after "<" over "A<B>>" gives
   * 2 at "<" and 0 at ">>", and the start of ">>" is returned. The iterator is left past the
   * closing token, and -1 means end of text was reached unbalanced.
   */
  private static int matchingRBracket(@NotNull HighlighterIterator iterator, IElementType lBracketType, IElementType rBracketType) {
    int balance = 1;
    while (!iterator.atEnd()) {
      IElementType tokenType = iterator.getTokenType();
      if (lBracketType == OCTokenTypes.LT && tokenType == OCTokenTypes.LTLT) {
        balance += 2;
      }
      else if (rBracketType == OCTokenTypes.GT && tokenType == OCTokenTypes.GTGT) {
        balance -= 2;
      }
      else if (tokenType == lBracketType) {
        balance++;
      }
      else if (tokenType == rBracketType) {
        balance--;
      }
      if (balance <= 0) {
        int rAngleOffset = iterator.getStart();
        iterator.advance();
        return rAngleOffset;
      }
      iterator.advance();
    }
    return -1;
  }

  /**
   * Rewrites the insertion so brackets already following the tail are kept. It returns the new
   * text and reports the new edit end and caret through the two Refs, which handleInsert then uses
   * for the replacement.
   */
  private String handleMatchingSignature(InsertionContext context, String insertion, char completionChar,
                                         Ref<Integer> editEndOffset, Ref<Integer> newCaretOffset) {
    if (!completion.getLabel().startsWith("(") && !completion.getLabel().startsWith("<")) {
      return insertion;
    }
    EditorHighlighter highlighter = ((EditorEx)context.getEditor()).getHighlighter();
    // Only one whitespace or comment token is skipped, so a bracket farther away is not treated as
    // matching.
    @NotNull HighlighterIterator iterator = highlighter.createIterator(context.getTailOffset());
    if (OCTokenTypes.WHITE_SPACE_OR_COMMENT_BIT_SET.contains(iterator.getTokenType())) {
      iterator.advance();
    }
    if (iterator.atEnd()) {
      return insertion;
    }

    int prevInsertionLength = insertion.length();

    IElementType tokenType = iterator.getTokenType();
    // Template case: if "<" already follows and is balanced, the insertion is cut after its first
    // "<" and the edit ends just past the existing "<". For example "vector<T>" becomes "vector<",
    // the caret moves back 2, and the existing arguments stay.
    if (completion.getLabel().startsWith("<") && insertion.contains("<")) {
      if (tokenType != OCTokenTypes.LT) {
        return insertion;
      }
      int lAngleBracketOffset = iterator.getStart();
      iterator.advance();
      if (iterator.atEnd()) {
        return insertion;
      }

      int rAngleBracketOffset = matchingRBracket(iterator, OCTokenTypes.LT, OCTokenTypes.GT);
      if (rAngleBracketOffset < 0) {
        return insertion;
      }

      // The caret shift is the change in insertion length, keeping the caret at the end of the
      // shortened text.
      insertion = insertion.substring(0, insertion.indexOf("<")) + "<";
      editEndOffset.set(lAngleBracketOffset + 1);
      newCaretOffset.set(newCaretOffset.get() + insertion.length() - prevInsertionLength);

      return insertion;
    }

    if (tokenType == OCTokenTypes.LPAR && insertion.contains("(")) {
      int lParOffset = iterator.getStart();
      iterator.advance();

      int rParOffset = matchingRBracket(iterator, OCTokenTypes.LPAR, OCTokenTypes.RPAR);
      if (rParOffset < 0) {
        return insertion;
      }

      // Function-definition insertion: this is only rewritten on Tab completion. Its last two
      // characters are dropped and the edit stops at the first existing "{" after the parentheses,
      // so the existing body survives.
      if (insertion.endsWith("}")) {
        if (completionChar != '\t') {
          return insertion;
        }

        // Find first '{' after RPAR
        int lBraceOffset = -1;
        while (!iterator.atEnd()) {
          tokenType = iterator.getTokenType();
          if (tokenType == OCTokenTypes.LBRACE) {
            lBraceOffset = iterator.getStart();
            break;
          }
          iterator.advance();
        }
        if (lBraceOffset == -1) return insertion;
        insertion = insertion.substring(0, insertion.length() - 2);
        editEndOffset.set(lBraceOffset);

        // Find first non-whitespace token after LBRACE
        iterator.advance();
        if (iterator.atEnd()) {
          return insertion;
        }
        // bodyStartOffset is the first token after "{", skipping one whitespace token. When that
        // token is "}", the body is empty and the offset backs off one character but never before
        // lBraceOffset + 1. The retreat restores the iterator to the token after "{".
        int bodyStartOffset = iterator.getStart();
        if (OCTokenTypes.WHITE_SPACE_OR_COMMENT_BIT_SET.contains(iterator.getTokenType())) {
          iterator.advance();
          if (iterator.atEnd()) {
            return insertion;
          }
          bodyStartOffset = iterator.getStart();
          tokenType = iterator.getTokenType();
          if (tokenType == OCTokenTypes.RBRACE) {
            bodyStartOffset = Math.max(lBraceOffset + 1, bodyStartOffset - 1);
          }
          iterator.retreat();
        }
        // The caret moves by the gap between just after "{" and the body start. For example, "{"
        // at 100 and a body at 105 gives +4.
        newCaretOffset.set(newCaretOffset.get() + bodyStartOffset - lBraceOffset - 1);

        // Find start of last token before RBRACE
        iterator.retreat();
        if (!BraceMatchingUtil.matchBrace(context.getDocument().getCharsSequence(), context.getFile().getFileType(), iterator, true)) {
          return insertion;
        }
        iterator.retreat();
        if (OCTokenTypes.WHITE_SPACE_OR_COMMENT_BIT_SET.contains(iterator.getTokenType())) {
          iterator.retreat();
        }
        context.getEditor().getSelectionModel().setSelection(bodyStartOffset, Math.max(bodyStartOffset, iterator.getEnd()));
      }
      else {
        boolean noParameters = completion.getLabel().endsWith("()");
        // Existing empty "()" (offsets one apart) is replaced whole by "name()" unless "(" was
        // typed or the label takes parameters. Otherwise only "name(" replaces the existing "("
        // and existing arguments are kept; for example "foo(int x)" before "(a, b)" becomes
        // "foo(".
        if (completionChar != '(' && noParameters && rParOffset - lParOffset == 1) {
          insertion = insertion.substring(0, insertion.indexOf("(")) + "()";
          editEndOffset.set(rParOffset + 1);
        }
        else {
          insertion = insertion.substring(0, insertion.indexOf("(")) + "(";
          editEndOffset.set(lParOffset + 1);
        }
        newCaretOffset.set(newCaretOffset.get() + insertion.length() - prevInsertionLength);
      }

      return insertion;
    }

    return insertion;
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
    Document document = context.getDocument();
    TextEdit textEdit = completion.getTextEdit();
    // Without a primary text edit nothing is changed.
    if (textEdit == null) {
      return;
    }

    // Files whose extension ends in "m" never get the completion character appended.
    if (FileUtilRt.getExtension(context.getFile().getName()).endsWith("m")) {
      context.setAddCompletionChar(false);
    }

    Editor editor = context.getEditor();

    // Modify offsets in case initial completion launching place differs from current caret placement
    // For example, when auto popup times out after it was launched on a identifier not at it's end
    // In that case new caret position (inside of if not at the end) never matches completion position,
    // while it is the same situation as when caret is at the end
    int startOffset = context.getStartOffset();
    Position currentStartPos = ClangLanguageServiceUtils.offset2LspPos(document, startOffset);

    int lineDiff = 0;
    int columnDiff = 0;
    if (completionCaretPosition.getLine() != currentStartPos.getLine() ||
        completionCaretPosition.getCharacter() - prefixLength != currentStartPos.getCharacter()) {
      if (editor.getCaretModel().getCaretCount() == 1) return;
      // Do not allow weird looking editor modifications when previous char is different from one when completion was triggered
      if (!charBeforePrefix.isEmpty() && !ClangdCompletionUtils.getText(document, startOffset - 1, startOffset).equals(charBeforePrefix)) {
        return;
      }

      lineDiff = currentStartPos.getLine() - completionCaretPosition.getLine();
      columnDiff = currentStartPos.getCharacter() - (completionCaretPosition.getCharacter() - prefixLength);
    }

    List<TextEdit> allTextEdits = new ArrayList<>(Collections.singletonList(textEdit));
    if (completion.getAdditionalTextEdits() != null) {
      allTextEdits.addAll(completion.getAdditionalTextEdits());
    }
    // Descending order by start means each replacement only changes text after the edits still to
    // come, so their converted offsets stay valid.
    allTextEdits.sort((o1, o2) -> {
      Position s1 = o1.getRange().getStart();
      Position s2 = o2.getRange().getStart();
      if (s1.equals(s2)) {
        return 0;
      }
      if (s1.getLine() < s2.getLine()) {
        return 1;
      }
      if (s1.getLine() == s2.getLine() && s1.getCharacter() < s2.getCharacter()) {
        return 1;
      }
      return -1;
    });

    // Delete everything after completion caret up to the end of token
    document.deleteString(startOffset + prefixLength, context.getTailOffset());

    for (int i = 0; i < allTextEdits.size(); i++) {
      Position start = allTextEdits.get(i).getRange().getStart();
      Position end = allTextEdits.get(i).getRange().getEnd();

      // Both ends of every edit get the same line and column shift, including edits on other
      // lines.
      if (lineDiff != 0 || columnDiff != 0) {
        start = new Position(start.getLine() + lineDiff, start.getCharacter() + columnDiff);
        end = new Position(end.getLine() + lineDiff, end.getCharacter() + columnDiff);
      }

      // An empty document maps every position to offset 0.
      int editStartOffset = document.getLineCount() == 0 ? 0 : ClangLanguageServiceUtils.lspPos2Offset(document, start);
      Ref<Integer> editEndOffset = new Ref<>(document.getLineCount() == 0 ? 0 : ClangLanguageServiceUtils.lspPos2Offset(document, end));

      char completionChar = context.getCompletionChar();

      // The completion caret is the one sitting at startOffset + prefixLength. If none is found,
      // the caret adjustments below are skipped but the text is still replaced.
      List<Caret> allCarets = editor.getCaretModel().getAllCarets();
      Caret completionCaret = null;
      for (Caret caret : allCarets) {
        if (caret.getOffset() == startOffset + prefixLength) {
          completionCaret = caret;
          break;
        }
      }

      String newText = allTextEdits.get(i).getNewText();

      // Trim trailing spaces of the insertion when the document already has a matching space after it
      if (i == 0 && ClangdCompletionUtils.hasMatchingSpaceAfterInsertion(newText, document, editEndOffset.get())) {
        newText = StringUtil.trimEnd(newText, ' ');
      }

      // Default caret is just after the inserted text; bracket and include handling below move it.
      Ref<Integer> newCaretOffset = new Ref<>(editStartOffset + newText.length());
      // Recorded before handleMatchingSignature can shorten a trailing "}".
      boolean functionDefinitionCompletion = newText.endsWith("}");

      String documentText = ClangdCompletionUtils.getText(document, context.getTailOffset(), document.getTextLength());

      // Check if parentheses or brackets are already matching and do not duplicate them if needed
      if (completion.getLabel().startsWith("(") || completion.getLabel().startsWith("<")) {
        newText = handleMatchingSignature(context, newText, completionChar, editEndOffset, newCaretOffset);
      }
      else if (newText.endsWith(":") && documentText.startsWith(":")) {
        newText = newText.substring(0, newText.length() - (newText.endsWith("::") ? 2 : 1));
        editEndOffset.set(context.getTailOffset());
        newCaretOffset.set(editStartOffset + newText.length());
      }

      // Include path completion: the last quote or "<" before the edit end marks the delimiter,
      // and an index of 0 is ignored. The closing delimiter is appended only at end of line, but
      // the caret advances by one either way.
      if (completion.getKind() == CompletionItemKind.File) {
        String textSoFar = ClangdCompletionUtils.getText(editor, 0, editEndOffset.get());
        int includeStartIndex = StringUtil.lastIndexOfAny(textSoFar, "\"<");
        if (includeStartIndex > 0) {
          boolean angled = textSoFar.charAt(includeStartIndex) == '<';
          if (ClangdCompletionUtils.getText(editor, editEndOffset.get(), editEndOffset.get() + 1).equals("\n")) {
            newText += angled ? '>' : '"';
          }
          if (angled) {
            OCTypedHandlerDelegate.overTypeNextRightAngleBracket();
          }
          else {
            OCTypedHandlerDelegate.overTypeNextQuote();
          }
          newCaretOffset.set(newCaretOffset.get() + 1);
        }
      }

      // Actual insert
      document.replaceString(editStartOffset, editEndOffset.get(), newText);

      // Registers the colon count with OCTypedHandlerDelegate so typing over the inserted colons
      // is handled.
      if (newText.endsWith(":")) {
        OCTypedHandlerDelegate.overTypeNextColon(newText.endsWith("::") ? 2 : 1);
      }

      // Various caret adjustments
      if (i == 0 && completionCaret != null) {
        // Definitions put the caret one before the computed offset and reformat only the inserted
        // range.
        if (functionDefinitionCompletion) {
          completionCaret.moveToOffset(newCaretOffset.get() - 1);
          ClangdCompletionUtils.reformatCompletion(context, editStartOffset, editStartOffset + newText.length());
        }
        else {
          if (newText.endsWith("<>")) {
            newCaretOffset.set(newCaretOffset.get() - 1);
            TabOutScopesTracker.getInstance().registerEmptyScope(editor, newCaretOffset.get());
          }
          else if (isFunctionLike(completion) && !completion.getLabel().startsWith("()") && newText.endsWith("()")) {
            newCaretOffset.set(newCaretOffset.get() - 1);
            TabOutScopesTracker.getInstance().registerEmptyScope(editor, newCaretOffset.get());
            if (newText.endsWith("<>()")) {
              newCaretOffset.set(newCaretOffset.get() - 2);
              TabOutScopesTracker.getInstance().registerEmptyScope(editor, newCaretOffset.get(), newCaretOffset.get() + 2);
            }
            else if (newText.endsWith("<><<<>>>()")) {
              newCaretOffset.set(newCaretOffset.get() - 8);
              TabOutScopesTracker.getInstance().registerEmptyScope(editor, newCaretOffset.get(), newCaretOffset.get() + 4);
              TabOutScopesTracker.getInstance().registerEmptyScope(editor, newCaretOffset.get() + 4, newCaretOffset.get() + 8);
            }
            else if (newText.endsWith("<<<>>>()")) {
              newCaretOffset.set(newCaretOffset.get() - 4);
              TabOutScopesTracker.getInstance().registerEmptyScope(editor, newCaretOffset.get(), newCaretOffset.get() + 4);
            }
            else {
              AutoPopupController.getInstance(context.getProject()).autoPopupParameterInfo(editor, null); // Show parameter info
            }
          }
          completionCaret.moveToOffset(newCaretOffset.get());
        }
      }
    }

    // The range runs from the original start to the current tail, covering the inserted include
    // path.
    if (completion.getKind() == CompletionItemKind.File) {
      removeErrorForExistingHeader(context.getProject(), document, startOffset, context.getTailOffset());
    }
  }

  /**
   * Disposes the highlighters of every ERROR-level highlight overlapping the range. Nothing is
   * done unless a PSI file is already cached for the document.
   */
  private static void removeErrorForExistingHeader(@NotNull Project project, @NotNull Document document,
                                                   int startOffset, int endOffset) {
    PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
    if (documentManager.getCachedPsiFile(document) == null) {
      return;
    }

    // Highlighters are collected first and disposed after processing
    List<HighlightInfo> infosToDispose = new SmartList<>();
    // The processor returns true so iteration continues over every error in the range.
    DaemonCodeAnalyzerEx.processHighlights(document, project, HighlightSeverity.ERROR,
                      startOffset, endOffset,
                      info -> {
                        infosToDispose.add(info);
                        return true;
                      });

    for (HighlightInfo info : infosToDispose) {
      info.getHighlighter().dispose();
    }
  }
}
