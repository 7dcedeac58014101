/*
 * Builds code completion items from snippet text and chooses how each one is inserted. The snippet
 * may contain `<caret>` and `<#...#>` placeholder markers. snippetLookup strips those markers to
 * get the visible text. It then picks one of two handlers. A SnippetInsertHandler works on
 * template snippets: after insertion it collapses a doubled space, drops a repeated semicolon, and
 * then reformats or reindents. A SnippetParenthesesHandler works on function-like snippets, whose
 * lookup text is cut before the last "(": it adds the parentheses and an optional semicolon, and
 * then reformats.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.completion;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.util.ParenthesesInsertHandler;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.jetbrains.cidr.lang.editor.completion.TemplateInsertHandler;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class SnippetInsertHandler extends TemplateInsertHandler {
  @NonNls
  private static final String NEW_WITH_SPACE = "new ";
  @NonNls
  private static final String CASE = "case";
  @NonNls
  private static final String USING_NAMESPACE_WITH_SPACE = "using namespace ";

  protected SnippetInsertHandler(String text) {
    super(text);
  }

  /**
   * Returns "" when start is negative or the range is empty or reversed. For example, start 5 and
   * end 3 give "", and so do start -1 and end 0.
   */
  private static String getText(Document document, int start, int end) {
    if (start < 0 || end <= start) return "";
    CharSequence chars = document.getImmutableCharSequence();
    // Both bounds are clamped to the document length.
    return chars.subSequence(Math.min(chars.length(), start), Math.min(chars.length(), end)).toString();
  }

  /**
   * True only if the insertion ends with c and the document character at tail is c as well. For
   * example, "new " followed by an existing space in the document gives true.
   */
  private static boolean hasMatchingCharAfterInsertion(@NotNull String insertion,
                                                       Document document,
                                                       int tail,
                                                       String c) {
    return insertion.endsWith(c) &&
           tail < document.getTextLength() &&
           getText(document, tail, tail + 1).equals(c);
  }

  @Override
  protected void reformatAfterInsertion(@NotNull InsertionContext context,
                                        @NotNull String insertion) {
    Document document = context.getDocument();
    int tail = context.getTailOffset();

    ClangdCompletionUtils.adjustCompletionInLiveTemplateIfNeeded(context.getProject(), context.getEditor(), document, insertion, tail);

    // The insertion ends with a space and the document already has one right after it: collapse them
    if (hasMatchingCharAfterInsertion(insertion, document, tail, " ")) {
      // Replaces the inserted trailing space at tail-1 and the existing space at tail with one
      // space. The return skips any reformatting, so spacing such as "new " is left untouched.
      document.replaceString(tail - 1, tail + 1, " ");
      return;
    }

    // The inserted text already ends with a semicolon, so the completion char is not added again
    if (context.getCompletionChar() == ';' && getText(document, tail - 1, tail).equals(";")) {
      context.setAddCompletionChar(false);
    }

    // Reformatting of the whole inserted range happens only for text that does not end with ";"
    // and does not start with case, "new " or "using namespace ". It must also not end with a
    // space, unless the completion char is ';'. All other cases are only reindented from the start
    // offset. For example, "foo(a)" is reformatted, while "return " completed by Tab is
    // reindented.
    if (!insertion.endsWith(";") && !insertion.startsWith(CASE) && !insertion.startsWith(NEW_WITH_SPACE) &&
        !insertion.startsWith(USING_NAMESPACE_WITH_SPACE) && (!insertion.endsWith(" ") || context.getCompletionChar() == ';')) {
      // The end offset comes from the insertion's length, not from the tail offset.
      ClangdCompletionUtils.reformatCompletion(context, context.getStartOffset(), context.getStartOffset() + insertion.length());
    }
    else {
      ClangdCompletionUtils.reindentCompletion(context, context.getStartOffset());
    }
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
    super.handleInsert(context, item);
  }

  /**
   * Used for function-like snippets whose lookup string has already been cut before the last "(".
   * The parentheses and the optional semicolon are added here instead.
   */
  private static class SnippetParenthesesHandler implements InsertHandler<LookupElement> {
    final boolean myHasParameters;
    final boolean myHasSemicolon;

    SnippetParenthesesHandler(boolean hasParameters, boolean hasSemicolon) {
      myHasParameters = hasParameters;
      myHasSemicolon = hasSemicolon;
    }

    @Override
    public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
      Editor editor = context.getEditor();
      Document document = editor.getDocument();
      String text = document.getText();

      // True when the text after the tail, ignoring whitespace, already begins with "(". In that
      // case the existing call parentheses are reused rather than duplicated.
      boolean hasLParen = context.getTailOffset() < text.length() &&
                          text.substring(context.getTailOffset()).trim().startsWith("(");
      final int offsetBeforeLParen = context.getTailOffset();

      // A space just before and just after the tail would leave a double space, so the one after
      // the tail is removed.
      if (context.getTailOffset() > 0 && context.getTailOffset() < text.length() &&
          text.substring(context.getTailOffset() - 1, context.getTailOffset() + 1).equals("  ")) {
        document.replaceString(context.getTailOffset(), context.getTailOffset() + 1, "");
      }

      ParenthesesInsertHandler.getInstance(myHasParameters, false, false, !hasLParen, false).handleInsert(context, item);
      // A semicolon is appended only when the snippet ended with ");" and no existing "(" was
      // reused.
      if (!hasLParen && myHasSemicolon) {
        document.insertString(context.getTailOffset(), ";");
      }
      // When an existing "(" was reused, the text is re-read after the edits above. The caret goes
      // just past the first "(" at or after the original tail, ready for arguments. If the
      // original tail is now past the end of the text, the current tail offset is used instead.
      if (hasLParen && myHasParameters) {
        text = document.getText();
        int lParenOffset = offsetBeforeLParen < text.length() ? text.indexOf("(", offsetBeforeLParen) : context.getTailOffset();
        editor.getCaretModel().moveToOffset(lParenOffset + 1);
      }

      ClangdCompletionUtils.reformatCompletion(context, context.getStartOffset(), context.getTailOffset());
    }
  }

  public static LookupElementBuilder snippetLookup(String source) {
    // Removes newlines, `<caret>` and placeholders. Because `.*` is greedy, one match runs from
    // the first `<#` to the last `#>`. For example, "foo(<#int a#>, <#int b#>)" becomes "foo()".
    String insertion = source.replaceAll("\\n|(<caret>)|(<#(.*)#>)", "").trim();
    return snippetLookup(insertion, source);
  }

  public static LookupElementBuilder snippetLookup(String insertion, String source) {
    InsertHandler<LookupElement> insertHandler;
    int caretPosition = source.indexOf("<caret>");
    // The template handler is chosen in three cases: the text does not end with ")" or ");"; it
    // ends with a quote and ")"; or `<caret>` sits at or before the first "(". For example,
    // "<caret>(x)" uses the template handler, while "foo(<caret>)" (caret at 4, "(" at 3) gets the
    // parentheses handler.
    if (!insertion.endsWith(")") && !insertion.endsWith(");")
        || insertion.endsWith("\")")
        || caretPosition != -1 && caretPosition <= source.indexOf('(')) {
      // No parentheses handling for non-function cases
      insertHandler = new SnippetInsertHandler(source);
    }
    else {
      // For example, "foo(<#int a#>);" gives hasParameters true, because the source does not end
      // with "()", and hasSemicolon true.
      insertHandler = new SnippetParenthesesHandler(
        !source.endsWith("()"),
        insertion.endsWith(");")
      );
      // Drops everything from the last "(" on, so "foo()" is shown and matched as "foo".
      insertion = insertion.substring(0, insertion.lastIndexOf("("));
    }
    return LookupElementBuilder
      .create(new TemplateInsertHandler.TemplateObject(insertion), insertion)
      .withInsertHandler(insertHandler);
  }
}
