/*
 * Applies a clangd completion item to the document when it is accepted from the lookup.
 * handleInsert first checks that the prefix still starts where the completion was computed. With
 * several carets it instead shifts every edit by a line and column delta, and then removes the
 * text the lookup inserted after the prefix. It applies the main text edit plus any additional
 * edits from the bottom of the document upward, using handleOvertype to merge with parentheses
 * already in the text. It then places the caret inside freshly inserted brackets and registers
 * tab-out scopes. For File-kind items it finally disposes error highlights over the inserted
 * range.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.completion;

import com.intellij.codeInsight.AutoPopupController;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.editorActions.TabOutScopesTracker;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.util.SmartList;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangLanguageServiceUtils;
import com.jetbrains.cidr.lang.editor.OCTypedHandlerDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.lsp4j.CompletionItemKind;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.TextEdit;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class ClangdInsertHandler implements InsertHandler<LookupElement> {
  /**
   * Item whose main and additional text edits are applied; its kind, label and flags also decide
   * overtyping and caret placement.
   */
  private final CLionCompletionItem completion;
  /**
   * Length of the typed prefix; the prefix is expected to start this many columns before
   * completionCaretPosition.
   */
  private final int prefixLength;
  /**
   * Expected text of the single character before the prefix, checked only when the start position
   * has moved; an empty string skips the check.
   */
  private final String charBeforePrefix;
  /**
   * LSP position of the caret at the end of the prefix, the reference for detecting whether the
   * edits' ranges have shifted.
   */
  private final Position completionCaretPosition;

  /**
   * Returns "" for a negative start or an empty or reversed range. An end past the document is
   * clamped to the document length.
   */
  public static String getText(Document document, int startOffset, int endOffset) {
    if (startOffset < 0 || endOffset <= startOffset) {
      return "";
    }
    final CharSequence chars = document.getImmutableCharSequence();
    return chars
        .subSequence(
            // Both offsets are clamped to the document length
            Math.min(chars.length(), startOffset), Math.min(chars.length(), endOffset))
        .toString();
  }

  public static String getText(Editor editor, int startOffset, int endOffset) {
    return getText(editor.getDocument(), startOffset, endOffset);
  }

  /**
   * True only when the insertion ends in a space and the character at endOffset is also a space;
   * the length check keeps the one-character read inside the document.
   */
  public static boolean hasMatchingSpaceAfterInsertion(
      @NotNull String insertion, Document document, int endOffset) {
    return insertion.endsWith(" ")
        && endOffset < document.getTextLength()
        && ClangdInsertHandler.getText(document, endOffset, endOffset + 1).equals(" ");
  }

  /**
   * Functions, methods, constructors and macro items whose label starts with "(" count as
   * function-like, so an inserted "()" gets the caret inside and a parameter info popup.
   */
  private static boolean isFunctionLike(@NotNull final CLionCompletionItem completionItem) {
    return completionItem.getKind() == CompletionItemKind.Function
        || completionItem.getKind() == CompletionItemKind.Method
        || completionItem.getKind() == CompletionItemKind.Constructor
        || (completionItem.getKind() == CompletionItemKind.Text
            && CLionCompletionFlags.isMacro(completionItem.getCLionFlags())
            && completionItem.getLabel().startsWith("("));
  }

  @Contract(pure = true)
  ClangdInsertHandler(
      @NotNull CLionCompletionItem completion,
      int prefixLength,
      String charBeforePrefix,
      Position completionCaretPosition) {
    this.completion = completion;
    this.prefixLength = prefixLength;
    this.charBeforePrefix = charBeforePrefix;
    this.completionCaretPosition = completionCaretPosition;
  }

  /**
   * Adjusts an insertion containing "(" against documentText, the text after the lookup's tail,
   * and may widen editEndOffset or pull newCaretOffset left through the Refs.
   */
  private static String handleOvertype(
      String documentText,
      String insertion,
      char completionChar,
      Ref<Integer> editEndOffset,
      Ref<Integer> newCaretOffset) {
    if (!insertion.contains("(")) {
      return insertion;
    }
    if (StringUtil.trimLeading(documentText).startsWith("(")) {
      int endOfFunction = -1;
      // An insertion ending in "}" widens the edit up to and including the first "}" of
      // documentText, or the first ")" when there is no "}".
      if (insertion.endsWith("}")) {
        // Could be lambda
        endOfFunction = documentText.indexOf("}");
        if (endOfFunction < 0) {
          endOfFunction = documentText.indexOf(")");
        }
      }
      // A positive index extends the replaced range by that index plus one for the closer; a
      // missing closer or one at index 0 falls to the else branch.
      if (endOfFunction > 0) {
        editEndOffset.set(editEndOffset.get() + endOfFunction + 1);
      } else {
        // Example: insertion "bar()" before documentText " (1, 2)" returns "bar" and moves the
        // planned caret one to the left.
        insertion = insertion.substring(0, insertion.indexOf("("));
        // Place caret between ()
        newCaretOffset.set(newCaretOffset.get() - 1);
      }
    } else if (completionChar == '(' && !StringUtil.startsWithWhitespace(documentText)) {
      // No need for an opening paren, as it is already present in the string after our insertion
      insertion = insertion.substring(0, insertion.indexOf("("));
    }
    return insertion;
  }

  @Override
  public void handleInsert(
      @NotNull final InsertionContext context, @NotNull final LookupElement item) {
    final Document document = context.getDocument();
    final TextEdit textEdit = completion.getTextEdit();
    if (textEdit == null) {
      return;
    }
    // The extension test matches both "m" and "mm".
    if (FileUtilRt.getExtension(context.getFile().getName()).endsWith("m")) {
      // Don't add the completion char in Objective-C files
      context.setAddCompletionChar(false);
    }
    final Editor editor = context.getEditor();

    final int startOffset = context.getStartOffset();
    final Position currentStartPos =
        ClangLanguageServiceUtils.offset2LspPos(document, startOffset);

    int lineDiff = 0;
    int columnDiff = 0;

    if (completionCaretPosition.getLine() != currentStartPos.getLine()
        || completionCaretPosition.getCharacter() - prefixLength
            != currentStartPos.getCharacter()) {
      if (editor.getCaretModel().getCaretCount() == 1) {
        // Original caret position doesn't match and only one caret exists.
        // This means we can't confidently apply the insertion anymore.
        return;
      }

      if (!charBeforePrefix.isEmpty()
          && !ClangdInsertHandler.getText(document, startOffset - 1, startOffset)
              .equals(charBeforePrefix)) {
        // Right before the prefix doesn't match -> Again we aren't in a position
        // to confidently apply the insertion.
        return;
      }

      // Original caret position doesn't match, but we still have a confident way of detecting
      // right before the prefix. Thus, try applying all insertions with a calculated column and
      // line diff.
      lineDiff = currentStartPos.getLine() - completionCaretPosition.getLine();
      columnDiff =
          currentStartPos.getCharacter() - (completionCaretPosition.getCharacter() - prefixLength);
    }

    // A mutable copy, because the additional edits are appended and the whole list is sorted.
    final List<TextEdit> allTextEdits = new ArrayList<>(Collections.singletonList(textEdit));
    if (completion.getAdditionalTextEdits() != null) {
      allTextEdits.addAll(completion.getAdditionalTextEdits());
    }

    // Descending by start position: the comparator returns 1 when o1 starts earlier. Edits are
    // therefore applied bottom-up, and each replacement leaves the offsets of pending edits
    // unchanged; equal starts keep their order because List.sort is stable.
    allTextEdits.sort(
        (o1, o2) -> {
          final Position s1 = o1.getRange().getStart();
          final Position s2 = o2.getRange().getStart();
          if (s1.equals(s2)) return 0;

          if (s1.getLine() < s2.getLine()) return 1;

          if (s1.getLine() == s2.getLine() && s1.getCharacter() < s2.getCharacter()) return 1;

          return -1;
        });

    // Drops everything the lookup inserted past the typed prefix, so only the edits supply
    // completion text; afterwards the prefix ends at startOffset + prefixLength.
    document.deleteString(startOffset + prefixLength, context.getTailOffset());
    for (int i = 0; i < allTextEdits.size(); i++) {
      Position start = allTextEdits.get(i).getRange().getStart();
      Position end = allTextEdits.get(i).getRange().getEnd();
      if (lineDiff != 0 || columnDiff != 0) {
        start = new Position(start.getLine() + lineDiff, start.getCharacter() + columnDiff);
        end = new Position(end.getLine() + lineDiff, end.getCharacter() + columnDiff);
      }
      // In a document with no lines both offsets are 0; otherwise the LSP positions are converted
      // to offsets.
      final int editStartOffset =
          document.getLineCount() == 0 ? 0 : ClangLanguageServiceUtils.lspPos2Offset(document, start);
      // Held in a Ref because handleOvertype may move the end past existing text.
      final Ref<Integer> editEndOffset =
          new Ref(
              document.getLineCount() == 0
                  ? 0
                  : ClangLanguageServiceUtils.lspPos2Offset(document, end));
      final char completionChar = context.getCompletionChar();

      Caret completionCaret = null;
      // The caret sitting right after the prefix is the one later moved; it is looked up on every
      // pass but used only when i is 0.
      for (Caret caret : editor.getCaretModel().getAllCarets()) {
        if (caret.getOffset() == startOffset + prefixLength) {
          completionCaret = caret;
          break;
        }
      }

      String newText = allTextEdits.get(i).getNewText();
      // Only the first edit in sorted order, the one starting furthest down, loses its trailing
      // space when a space already follows it.
      if (i == 0 && hasMatchingSpaceAfterInsertion(newText, document, editEndOffset.get())) {
        // The document already has a space after the edit, so drop the trailing one
        newText = StringUtil.trimEnd(newText, ' ');
      }

      // Assume all text will be inserted to editStartOffset with no changes
      final Ref<Integer> newCaretOffset = new Ref<>(editStartOffset + newText.length());

      // Overtyping applies only to items whose label starts with "(" and that were accepted with
      // "(" or Tab.
      if (completion.getLabel().startsWith("(") && (completionChar == '(' || completionChar == '\t')) {
        // Overtype existing parentheses?
        String documentText = getText(document, context.getTailOffset(), document.getTextLength());
        newText = handleOvertype(documentText, newText, completionChar, editEndOffset, newCaretOffset);
      }
      document.replaceString(editStartOffset, editEndOffset.get(), newText);

      // Passes the number of trailing colons, 2 for "::" and 1 otherwise.
      if (newText.endsWith(":")) {
        OCTypedHandlerDelegate.overTypeNextColon(newText.endsWith("::") ? 2 : 1);
      }
      // Caret placement applies only after the first sorted edit, and only when a caret was found
      // at the end of the prefix.
      if (i == 0 && completionCaret != null) {
        if (newText.endsWith("}") || newText.endsWith("<>")) {
          // <caret> in {}
          // <caret> in <>
          newCaretOffset.set(newCaretOffset.get() - 1);
          if (newText.endsWith("<>")) {
            TabOutScopesTracker.getInstance()
                .registerEmptyScope(editor, newCaretOffset.get());
          }
        } else if (isFunctionLike(completion)
            && !completion.getLabel().startsWith("()")
            && newText.endsWith("()")) {
          // For text such as "foo()" ending at offset E, the caret goes to E-1 inside the
          // parentheses, and an empty tab-out scope is registered there.
          newCaretOffset.set(newCaretOffset.get() - 1);
          TabOutScopesTracker.getInstance()
              .registerEmptyScope(editor, newCaretOffset.get());
          // For "foo<>()" the caret moves on to E-3, between "<" and ">", and Tab leads from there
          // to E-1 inside the parentheses.
          if (newText.endsWith("<>()")) {
            newCaretOffset.set(newCaretOffset.get() - 2);
            TabOutScopesTracker.getInstance()
                .registerEmptyScope(editor, newCaretOffset.get(), newCaretOffset.get() + 2);
          } else if (newText.endsWith("<><<<>>>()")) {
            // For "<><<<>>>()" the caret lands at E-9 inside "<>". Scopes E-9..E-5 and E-5..E-1
            // lead Tab first to between "<<<" and ">>>", then into the parentheses.
            newCaretOffset.set(newCaretOffset.get() - 8);
            TabOutScopesTracker.getInstance()
                .registerEmptyScope(editor, newCaretOffset.get(), newCaretOffset.get() + 4);
            TabOutScopesTracker.getInstance()
                .registerEmptyScope(editor, newCaretOffset.get() + 4, newCaretOffset.get() + 8);
          } else if (completion.getLabel().startsWith("<<<>>>")) {
            // The caret goes to E-5 between "<<<" and ">>>", with Tab leading to E-1 inside the
            // parentheses.
            newCaretOffset.set(newCaretOffset.get() - 4);
            TabOutScopesTracker.getInstance()
                .registerEmptyScope(editor, newCaretOffset.get(), newCaretOffset.get() + 4);
          } else {
            // A plain parameter list: opens parameter info at the caret.
            AutoPopupController.getInstance(context.getProject())
                .autoPopupParameterInfo(editor, null);
          }
        }
        completionCaret.moveToOffset(newCaretOffset.get());
      }
    }
    // For an include completion, error highlights over the inserted range are disposed.
    if (completion.getKind() == CompletionItemKind.File) {
      removeErrorForExistingHeader(
          context.getProject(), document, startOffset, context.getTailOffset());
    }
  }

  /**
   * Collects the error-level highlights in startOffset..endOffset first and disposes their range
   * highlighters afterwards, so the markup is not changed while processHighlights walks it.
   */
  private static void removeErrorForExistingHeader(
      @NotNull final Project project,
      @NotNull final Document document,
      int startOffset,
      int endOffset) {
    PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
    if (psiDocumentManager.getCachedPsiFile(document) == null) {
      // there are no previous annotations anyway
      return;
    }
    List<HighlightInfo> infosToDispose = new SmartList<>();
    DaemonCodeAnalyzerEx.processHighlights(
        document,
        project,
        HighlightSeverity.ERROR,
        startOffset,
        endOffset,
        highlight -> {
          infosToDispose.add(highlight);
          return true;
        });
    for (HighlightInfo info : infosToDispose) {
      info.getHighlighter().dispose();
    }
  }
}
