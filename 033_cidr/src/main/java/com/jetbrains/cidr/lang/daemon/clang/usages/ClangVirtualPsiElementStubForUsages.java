/*
 * Represents a usage reported by clang as a PSI element with no parent, so IDE usage views can
 * list it. The constructor turns the usage's line/character start and end into document offsets
 * and stores them in a range marker. Offset and range queries then read that marker, so they
 * follow later edits to the document. The element counts as valid only while both the file and the
 * marker are valid.
 */
package com.jetbrains.cidr.lang.daemon.clang.usages;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.FakePsiElement;

import org.eclipse.lsp4j.Position;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangVirtualPsiElementStubForUsages extends FakePsiElement {
  @NotNull private final PsiFile myFile;

  private final String myPresentation;
  @NotNull private final RangeMarker myRange;

  public ClangVirtualPsiElementStubForUsages(@NotNull ClangFoundUsage usage, @NotNull PsiFile file, @NotNull Document doc, String presentation) {
    myFile = file;
    myPresentation = presentation;
    final Position start = usage.getLocation().getRange().getStart();
    final Position end = usage.getLocation().getRange().getEnd();
    myRange = doc.createRangeMarker(doc.getLineStartOffset(start.getLine()) + start.getCharacter(),
                                    doc.getLineStartOffset(end.getLine()) + end.getCharacter());
  }

  @Override
  @NotNull
  public PsiFile getContainingFile() {
    return myFile;
  }

  @Nullable
  @Override
  public PsiElement getParent() {
    return null;
  }

  private int getStartOffset() {
    return myRange.getStartOffset();
  }

  private int getEndOffset() {
    return myRange.getEndOffset();
  }

  @NotNull
  @Override
  public Project getProject() {
    return myFile.getProject();
  }

  @Override
  public int getTextOffset() {
    return getStartOffset();
  }

  @Nullable
  @Override
  public TextRange getTextRange() {
    return new TextRange(getStartOffset(), getEndOffset());
  }

  @Nullable
  @Override
  public String getPresentableText() {
    return myPresentation;
  }

  @Override
  public boolean isValid() {
    return myFile.isValid() && myRange.isValid();
  }
}
