/*
 * Turns snippet template strings into lookup elements and tidies the text after a snippet is
 * inserted. snippetLookup strips placeholder markup to build the lookup string. It then chooses
 * the platform parentheses handler for plain call-like snippets or a SnippetInsertHandler that
 * keeps the raw template for TemplateInsertHandler. The reformatAfterInsertion override merges a
 * doubled trailing space and suppresses a duplicate ";". It then either re-indents only the start
 * line or reformats the inserted range.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.completion;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.util.ParenthesesInsertHandler;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.codeStyle.ExternalFormatProcessor;
import com.jetbrains.cidr.lang.editor.completion.TemplateInsertHandler;
import com.jetbrains.cidr.lang.refactoring.util.OCChangeUtil;

import org.jetbrains.annotations.NotNull;

public class SnippetInsertHandler extends TemplateInsertHandler {
  protected SnippetInsertHandler(String templateString) {
    super(templateString);
  }

  /**
   * Both offsets are capped at the document length.
   */
  private static String getText(Document document, int startOffset, int endOffset) {
    // A negative start or an empty or reversed range yields "", so reading endOffset - 1 at offset
    // 0 is harmless.
    if (startOffset < 0 || endOffset <= startOffset) {
      return "";
    }
    final CharSequence chars = document.getImmutableCharSequence();
    return chars
        .subSequence(
            // Both offsets are clamped to the end of the document
            Math.min(chars.length(), startOffset), Math.min(chars.length(), endOffset))
        .toString();
  }

  /**
   * True when the insertion ends with character and the document has the same character at
   * endOffset; the length check keeps the read inside the document.
   */
  private static boolean hasMatchingCharAfterInsertion(
      @NotNull String insertion, Document document, int endOffset, String character) {
    return insertion.endsWith(character)
        && endOffset < document.getTextLength()
        && SnippetInsertHandler.getText(document, endOffset, endOffset + 1).equals(character);
  }

  /**
   * Reformat or re-indent the inserted text starting at context.getStartOffset()
   *
   * @param context context
   * @param template text to insert
   */
  @Override
  protected void reformatAfterInsertion(
      @NotNull final InsertionContext context, @NotNull final String template) {
    final Document document = context.getDocument();
    final int endOffset = context.getTailOffset();
    // Example: template "return " followed by an existing space turns the two spaces at
    // endOffset-1..endOffset+1 into one, and nothing is reformatted.
    if (hasMatchingCharAfterInsertion(template, document, endOffset, " ")) {
      // Collapse the inserted trailing space and the existing one into a single space
      document.replaceString(endOffset - 1, endOffset + 1, " ");
      return;
    }

    // When the inserted text already ends in ";", accepting with ";" does not add a second one.
    if (context.getCompletionChar() == ';'
        && SnippetInsertHandler.getText(document, endOffset - 1, endOffset).equals(";")) {
      context.setAddCompletionChar(false);
    }

    // These snippets only have their start line re-indented, so the layout of the inserted text
    // itself is left alone.
    if (template.startsWith("case")
        || template.startsWith("new ")
        || template.startsWith("using namespace ")
        || (template.endsWith(" ") && context.getCompletionChar() != ';')) {
      // Only re-indent the current line instead of reformatting the inserted text
      final String textSoFar = SnippetInsertHandler.getText(document, 0, context.getStartOffset());
      // With no newline lastIndexOfAny returns -1, so the line starts at offset 0.
      final int startOfLineOffset = StringUtil.lastIndexOfAny(textSoFar, "\n") + 1;
      final String indent =
          ExternalFormatProcessor.useExternalFormatter(context.getFile())
              ? ExternalFormatProcessor.indentLine(context.getFile(), startOfLineOffset)
              : OCChangeUtil.indentLineIfNotInjected(context.getFile(), startOfLineOffset);
      // A null indent leaves the line as is; otherwise the leading whitespace from the line start
      // is replaced by the computed indent.
      if (indent != null) {
        final int startOfTextInLine =
            StringUtil.skipWhitespaceForward(textSoFar, startOfLineOffset);
        document.replaceString(startOfLineOffset, startOfTextInLine, indent);
      }
      return;
    }

    // The reformatted range runs from the start offset for template.length() characters.
    if (ExternalFormatProcessor.useExternalFormatter(context.getFile())) {
      ExternalFormatProcessor.formatRangeInFile(
          context.getFile(),
          new TextRange(context.getStartOffset(), context.getStartOffset() + template.length()),
          true,
          true);
    } else {
      OCChangeUtil.reformatTextIfNotInjected(
          context.getFile(), context.getStartOffset(), context.getStartOffset() + template.length());
    }
  }

  @Override
  public void handleInsert(
      @NotNull final InsertionContext context, @NotNull final LookupElement item) {
    super.handleInsert(context, item);
  }

  public static LookupElementBuilder snippetLookup(String templateString) {
    // Removes newlines, "<caret>" and "<#...#>" placeholders. The greedy ".*" removes from the
    // first "<#" to the last "#>" on a line, e.g. "foo(<#int a#>, <#int b#>)" becomes "foo()".
    String data = templateString.replaceAll("\\n|(<caret>)|(<#(.*)#>)", "");
    data = data.trim();
    return snippetLookup(data, templateString);
  }

  public static LookupElementBuilder snippetLookup(String data, String templateString) {
    InsertHandler<LookupElement> insertHandler;
    int caretIndex = templateString.indexOf("<caret>");
    // Call-like snippets go to the parentheses handler unless the data ends in a quoted argument
    // or a "<caret>" marker comes before the first "(".
    if (data.endsWith(")")
        && !data.endsWith("\")")
        && (caretIndex == -1 || caretIndex > templateString.indexOf('('))) {
      // Use native handler
      // Handle case of printf("...") which doesn't need handling
      insertHandler =
          ParenthesesInsertHandler.getInstance(!templateString.endsWith("()"));
      // The handler inserts the parentheses, so drop them from the lookup string
      data = data.substring(0, data.lastIndexOf('('));
    } else {
      // Every other snippet keeps the raw template string, placeholders and caret marker included.
      insertHandler = new SnippetInsertHandler(templateString);
    }

    // The lookup object wraps data in a TemplateObject, and data is also the lookup string that is
    // matched and inserted.
    return LookupElementBuilder.create(new TemplateObject(data), data).withInsertHandler(insertHandler);
  }
}
