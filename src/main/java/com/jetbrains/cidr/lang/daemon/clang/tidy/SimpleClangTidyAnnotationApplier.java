package com.jetbrains.cidr.lang.daemon.clang.tidy;

import com.intellij.codeInsight.intention.EmptyIntentionAction;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.SuppressableProblemGroup;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.inspections.ClangTidyInspection;
import com.jetbrains.cidr.lang.inspections.ClangTidyInspectionBase;
import com.jetbrains.cidr.lang.inspections.SimpleClangTidyProblemGroup;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimpleClangTidyAnnotationApplier extends ClangTidyAnnotationApplierBase {
  @NotNull
  @Override
  protected SuppressableProblemGroup createProblemGroup(@NotNull PsiFile file,
                                                        @NotNull TextRange highlightRange,
                                                        @NotNull String checkName,
                                                        @NotNull ClangTidyInspectionBase inspection) {
    // Whether a check can be disabled is decided by the inspection. Suppression is offered only
    // when the inspection's class is exactly ClangTidyInspection, so subclasses get false.
    boolean canDisable = inspection.canBeDisabledByClangTidyCheckName(file.getVirtualFile(), file.getProject());
    boolean canSuppress = inspection.getClass().equals(ClangTidyInspection.class);
    return new SimpleClangTidyProblemGroup(file, highlightRange, checkName, canDisable, canSuppress, inspection.getShortName());
  }

  @Nullable
  @Override
  protected TextRange getRangeToHighlight(@NotNull PsiFile file,
                                          @NotNull ClangTidyDiagnostic diagnostic,
                                          @NotNull ClangTidyInspectionBase sourceInspection) {
    Document document = PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
    if (document == null) return null;

    CharSequence sequence = document.getCharsSequence();
    // An offset that is negative, or at or past the end of the text, yields no highlight instead
    // of a charAt failure in getTextRange.
    if (diagnostic.getFileOffset() < 0 || diagnostic.getFileOffset() >= sequence.length()) return null;

    int startOffset = diagnostic.getFileOffset();
    return getTextRange(sequence, startOffset);
  }

  @NotNull
  private static TextRange getTextRange(@NotNull CharSequence sequence, int startOffset) {
    // The opening character picks the rule, with the bracket and quote cases tried first. For
    // example, in "f(a+b);" at offset 1 the '(' scans to the ')' at index 5 and gives the range
    // [1,6).
    char chatAtOffset = sequence.charAt(startOffset);
    if (chatAtOffset == '[') {
      return getTextRangeUntil(sequence, startOffset, ']', true);
    }
    else if (chatAtOffset == '(') {
      return getTextRangeUntil(sequence, startOffset, ')', true);
    }
    else if (chatAtOffset == '"') {
      return getTextRangeUntil(sequence, startOffset, '"', true);
    }
    else if (chatAtOffset == '\'') {
      return getTextRangeUntil(sequence, startOffset, '\'', true);
    }

    if (isComment(sequence, startOffset)) {
      return getCommentTextRange(sequence, startOffset);
    }

    if (isOperatorSymbol(chatAtOffset)) {
      return getCompositeOperatorSymbolTextRange(sequence, startOffset);
    }

    if (StringUtil.isWhiteSpace(chatAtOffset)) {
      return getTextRangeAfterWhitespace(sequence, startOffset);
    }

    return getIdentifierTextRange(sequence, startOffset);
  }

  @NotNull
  private static TextRange getTextRangeAfterWhitespace(@NotNull CharSequence sequence, int startOffset) {
    // The scan skips to the first non-whitespace character and classifies it again through
    // getTextRange, so the highlight starts there rather than at the reported offset.
    int offset = startOffset;
    while (offset < sequence.length() && StringUtil.isWhiteSpace(sequence.charAt(offset))) {
      ++offset;
    }
    // whitespace runs to the end of the text: highlight the whitespace itself
    if (offset >= sequence.length()) {
      return new TextRange(startOffset, offset);
    }
    return getTextRange(sequence, offset);
  }

  @NotNull
  private static TextRange getCommentTextRange(@NotNull CharSequence sequence, int startOffset) {
    if (StringUtil.startsWith(sequence, startOffset, "//")) {
      // A line comment stops before the newline, which is excluded. Without a newline, it runs to
      // the end of the text.
      return getTextRangeUntil(sequence, startOffset, '\n', false);
    }

    int endOffset = startOffset + 2;
    while (endOffset < sequence.length()) {
      if (StringUtil.startsWith(sequence, endOffset, "*/")) {
        endOffset += 2;
        break;
      }
      ++endOffset;
    }
    return new TextRange(startOffset, endOffset);
  }

  private static boolean isComment(@NotNull CharSequence sequence, int startOffset) {
    return StringUtil.startsWith(sequence, startOffset, "//") || StringUtil.startsWith(sequence, startOffset, "/*");
  }

  @NotNull
  private static TextRange getTextRangeUntil(@NotNull CharSequence sequence, int startOffset, char endSymbol, boolean includeEndSymbol) {
    // The search starts one past the opening character so that an opening quote does not match
    // itself. Nesting is not tracked: "(a(b)c)" from offset 0 stops at the first ')' and gives
    // [0,5). With no match, the range runs to the end of the text.
    int endOffset = startOffset + 1;
    while (endOffset < sequence.length()) {
      if (sequence.charAt(endOffset) == endSymbol) {
        if (includeEndSymbol) {
          endOffset++;
        }
        break;
      }
      ++endOffset;
    }
    return new TextRange(startOffset, endOffset);
  }

  private static boolean isOperatorSymbol(char ch) {
    return ch == '+' || ch == '-' || ch == '*' || ch == '/' || ch == '%' || ch == '&' || ch == '|' || ch == '^'
           || ch == '<' || ch == '>' || ch == '!' || ch == '=';
  }

  @NotNull
  private static TextRange getCompositeOperatorSymbolTextRange(@NotNull CharSequence sequence, int startOffset) {
    int endOffset = startOffset;
    // The scan is greedy, so "<<=" gives a three-character range.
    while (endOffset < sequence.length() && isOperatorSymbol(sequence.charAt(endOffset))) {
      ++endOffset;
    }
    return new TextRange(startOffset, endOffset);
  }

  @SuppressWarnings("SingleCharacterStringConcatenation")
  @NotNull
  private static TextRange getIdentifierTextRange(@NotNull CharSequence sequence, int startOffset) {
    int endOffset = startOffset;
    // '#', '~' and ':' count as identifier characters, so "#include", "~Foo" and "std::vector" are
    // each highlighted whole.
    Predicate<Character> identifierPredicate = c -> Character.isLetterOrDigit(c) || c == '_' || c == '#' || c == '~' || c == ':';

    if (identifierPredicate.test(sequence.charAt(startOffset))) {
      while (endOffset < sequence.length() && identifierPredicate.test(sequence.charAt(endOffset))) {
        ++endOffset;
      }
    }
    else {
      // fallback, but something went wrong if we are here
      endOffset = startOffset + 1;
    }
    return new TextRange(startOffset, endOffset);
  }

  @Override
  protected boolean isSuppressed(@NotNull PsiFile file, int offset, @NotNull String suppressName) {
    // Every diagnostic is treated as not suppressed, whatever the offset or suppression name.
    return false;
  }

  @NotNull
  @Override
  protected List<IntentionAction> createQuickFixes(@NotNull PsiFile file,
                                                   @NotNull @NlsSafe String diagnosticMessage,
                                                   @NotNull ClangTidyDiagnostic diagnostic,
                                                   @NotNull ClangTidyInspectionBase sourceInspection,
                                                   @NotNull ClangUrlConverter urlConverter) {
    List<ClangTidyReplacement> replacements = diagnostic.getReplacements();
    // With no replacements, a single action named after the inspection is returned, so the list is
    // never empty.
    if (replacements.isEmpty()) return Collections.singletonList(new EmptyIntentionAction(sourceInspection.getDisplayName()));

    String diagnosticName = diagnostic.getDiagnosticName();
    // The inspection's own quick-fix message takes precedence. The diagnostic text is used only
    // when that message is null.
    final String quickFixMessage = sourceInspection.getQuickFixMessage() != null ? sourceInspection.getQuickFixMessage() : diagnosticMessage;
    final SimpleClangTidyIntentionAction quickFix = new SimpleClangTidyIntentionAction(quickFixMessage, diagnosticName, replacements);
    return Collections.singletonList(quickFix);
  }

  @Override
  protected boolean shouldIgnoreForFile(@NotNull PsiFile file) {
    // No file is excluded by this applier.
    return false;
  }
}
