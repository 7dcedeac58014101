/*
 * Builds the formatter's model for a file, choosing between a full PSI-based model and a no-op
 * model that leaves the text untouched. createModel takes the no-op path during dumb mode, unless
 * full models are forced, and for reformats handed to an external formatter. Callers can force
 * full models for the current thread by pairing requestAlwaysCreateFullModel with
 * releaseAlwaysCreateFullModel, which raise and lower a per-thread counter.
 * getRangeAffectingIndent narrows indent recalculation to the method or expression around an
 * offset.
 */
package com.jetbrains.cidr.lang.formatting;

import com.intellij.formatting.Block;
import com.intellij.formatting.FormattingContext;
import com.intellij.formatting.FormattingDocumentModel;
import com.intellij.formatting.FormattingMode;
import com.intellij.formatting.FormattingModel;
import com.intellij.formatting.FormattingModelBuilder;
import com.intellij.formatting.Spacing;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.ExternalFormatProcessor;
import com.intellij.psi.formatter.FormattingDocumentModelImpl;
import com.intellij.psi.formatter.common.AbstractBlock;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.OCLanguageUtils;
import com.jetbrains.cidr.lang.parser.OCParser;
import com.jetbrains.cidr.lang.psi.OCElement;
import com.jetbrains.cidr.lang.psi.OCExpression;
import com.jetbrains.cidr.lang.psi.OCMethod;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCFormattingModelBuilder implements FormattingModelBuilder {

  // Per-thread count of pending requests to build the full model even in dumb mode
  private static final ThreadLocal<AtomicInteger> myAlwaysCreateFullModel = ThreadLocal.withInitial(() -> new AtomicInteger(0));

  @NotNull
  @Override
  public FormattingModel createModel(@NotNull FormattingContext formattingContext) {

    final PsiFile file = formattingContext.getContainingFile();

    // A positive counter or simplified parsing mode only cancels the dumb-mode fallback; it does
    // not stop the external-formatter fallback.
    final boolean fullModel = isAlwaysCreateFullModel() || OCParser.isSimplifiedParsingMode(file);
    // Because && binds tighter than ||, a REFORMAT with an external formatter returns the no-op
    // model even when fullModel is true; dumb mode alone does so only when fullModel is false.
    if (!fullModel && DumbService.getInstance(formattingContext.getProject()).isDumb() ||
        formattingContext.getFormattingMode() == FormattingMode.REFORMAT && ExternalFormatProcessor.useExternalFormatter(file)) {
      return createDumbModel(formattingContext.getPsiElement());
    }

    // The full model gets the file from OCLanguageUtils.tryGetOCFile plus the context's code style
    // settings and formatting mode.
    return new OCPsiBasedFormattingModel(
      OCLanguageUtils.tryGetOCFile(file),
      formattingContext.getCodeStyleSettings(),
      formattingContext.getFormattingMode());
  }

  @Override
  public TextRange getRangeAffectingIndent(PsiFile file, int offset, ASTNode elementAtOffset) {
    // getNonStrictParentOfType counts the element itself, so an element that is already a method
    // or expression is returned as is.
    final PsiElement element = OCLanguageUtils.tryGetOCFile(file).findElementAt(offset);
    final OCElement methodOrExpr =
      PsiTreeUtil.getNonStrictParentOfType(element, OCMethod.class, OCExpression.class);

    // Null is returned when no enclosing method or expression exists.
    return methodOrExpr != null ? methodOrExpr.getTextRange() : null;
  }

  /**
   * The counter nests: two requests followed by one release leave it at 1, so full models are
   * still built. Each request must be released on the same thread, because the counter is
   * thread-local.
   */
  public static void requestAlwaysCreateFullModel() {
    myAlwaysCreateFullModel.get().incrementAndGet();
  }

  public static void releaseAlwaysCreateFullModel() {
    myAlwaysCreateFullModel.get().decrementAndGet();
  }

  private static boolean isAlwaysCreateFullModel() {
    return myAlwaysCreateFullModel.get().get() > 0;
  }

  // A no-op model: single childless block, no whitespace changes
  @NotNull
  private static FormattingModel createDumbModel(@NotNull PsiElement element) {
    // The root block wraps the given element's node with null wrap and alignment and builds no
    // children, so the formatter finds no inner boundaries to space or indent.
    final Block block = new AbstractBlock(element.getNode(), null, null) {
      @Contract(pure = true)
      @Override
      protected List<Block> buildChildren() {
        return EMPTY;
      }

      @Contract(pure = true)
      @Nullable
      @Override
      public Spacing getSpacing(@Nullable final Block child1, @NotNull final Block child2) {
        return null;
      }

      @Contract(pure = true)
      @Override
      public boolean isLeaf() {
        return false;
      }
    };
    // Every document query of the model below delegates to this document of the element's
    // containing file.
    final Document document = FormattingDocumentModelImpl.createOn(element.getContainingFile()).getDocument();
    final FormattingDocumentModel model = new FormattingDocumentModel() {
      @Contract(pure = true)
      @Override
      public int getLineNumber(int offset) {
        return document.getLineNumber(offset);
      }

      @Contract(pure = true)
      @Override
      public int getLineStartOffset(int line) {
        return document.getLineStartOffset(line);
      }

      @Contract(pure = true)
      @NotNull
      @Override
      public CharSequence getText(TextRange textRange) {
        return document.getText(textRange);
      }

      @Contract(pure = true)
      @Override
      public int getTextLength() {
        return document.getTextLength();
      }

      @Contract(pure = true)
      @NotNull
      @Override
      public Document getDocument() {
        return document;
      }

      @Contract(pure = true)
      @Override
      public boolean containsWhiteSpaceSymbolsOnly(int startOffset, int endOffset) {
        // No range is ever reported as whitespace-only.
        return false;
      }

      @Contract(pure = true)
      @NotNull
      @Override
      public CharSequence adjustWhiteSpaceIfNecessary(@NotNull CharSequence whiteSpaceText, int startOffset, int endOffset,
                                                      ASTNode nodeAfter, boolean changedViaPsi) {
        // Whitespace text comes back unchanged, whatever the offsets or following node.
        return whiteSpaceText;
      }
    };
    return new FormattingModel() {
      @NotNull
      @Override
      public Block getRootBlock() {
        return block;
      }

      @NotNull
      @Override
      public FormattingDocumentModel getDocumentModel() {
        return model;
      }

      @Override
      public TextRange replaceWhiteSpace(
        TextRange textRange,
        String whiteSpace) {
        // No replacement is made, and the range is returned unchanged, so formatting through this
        // model never edits the document.
        return textRange;
      }

      @Override
      public TextRange shiftIndentInsideRange(ASTNode node, TextRange textRange, int indent) {
        return textRange;
      }

      // With no edits ever recorded, committing has nothing to apply.
      @Override
      public void commitChanges() {
      }
    };
  }
}
