// Stand-in for the C/C++ formatter engine's OCPsiBasedFormattingModel: the formatting model built over a file's PSI
// (no engine here: one root block over the file, and whitespace is left as it is).
package com.jetbrains.cidr.lang.formatting;

import com.intellij.formatting.Block;
import com.intellij.formatting.FormattingDocumentModel;
import com.intellij.formatting.FormattingMode;
import com.intellij.formatting.FormattingModel;
import com.intellij.formatting.Spacing;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.FormattingDocumentModelImpl;
import com.intellij.psi.formatter.common.AbstractBlock;
import com.jetbrains.cidr.lang.psi.OCFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public class OCPsiBasedFormattingModel implements FormattingModel {
  private final OCFile myFile;
  private final Block myRootBlock;

  /** The settings and mode would steer the engine's blocks; the stand-in has none to steer. */
  public OCPsiBasedFormattingModel(@NotNull OCFile file, @NotNull CodeStyleSettings settings, @NotNull FormattingMode mode) {
    myFile = file;
    // The root is one leaf with no children and no spacing, so the platform formatter has nothing
    // to indent or space, while the real model builds nested blocks from the code style.
    myRootBlock = new AbstractBlock(file.getNode(), null, null) {
      @Override
      protected List<Block> buildChildren() {
        return EMPTY;
      }

      @Override
      public @Nullable Spacing getSpacing(@Nullable Block child1, @NotNull Block child2) {
        return null;
      }

      @Override
      public boolean isLeaf() {
        return true;
      }
    };
  }

  @Override
  public @NotNull Block getRootBlock() {
    return myRootBlock;
  }

  @Override
  public @NotNull FormattingDocumentModel getDocumentModel() {
    Document document = FormattingDocumentModelImpl.createOn(myFile).getDocument();
    return new FormattingDocumentModel() {
      @Override public int getLineNumber(int offset) { return document.getLineNumber(offset); }
      @Override public int getLineStartOffset(int line) { return document.getLineStartOffset(line); }
      @Override public @NotNull CharSequence getText(TextRange textRange) { return document.getText(textRange); }
      @Override public int getTextLength() { return document.getTextLength(); }
      @Override public @NotNull Document getDocument() { return document; }
      @Override public boolean containsWhiteSpaceSymbolsOnly(int startOffset, int endOffset) {
        return document.getText(new TextRange(startOffset, endOffset)).isBlank();
      }
      @Override public @NotNull CharSequence adjustWhiteSpaceIfNecessary(@NotNull CharSequence whiteSpaceText, int startOffset, int endOffset,
                                                                         ASTNode nodeAfter, boolean changedViaPsi) {
        return whiteSpaceText;
      }
    };
  }

  @Override
  public TextRange replaceWhiteSpace(TextRange textRange, String whiteSpace) {
    // This returns the range unchanged and writes no whitespace, whereas a FormattingModel is
    // meant to replace the range's text in the document.
    return textRange;
  }

  @Override
  public TextRange shiftIndentInsideRange(ASTNode node, TextRange textRange, int indent) {
    return textRange;
  }

  @Override
  public void commitChanges() {
  }
}
