/*
 * Represents one clangd usage as a fake PSI element in a known file. The constructor turns the
 * usage's LSP start and end positions into document offsets and holds them in a RangeMarker, so
 * the text range follows later edits. The element has no parent and stays valid only while both
 * the file and the marker are valid. It also carries the usage's attributes and an optional
 * presentation text.
 */
package com.jetbrains.cidr.lang.daemon.clang.usages;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.FakePsiElement;

import org.eclipse.lsp4j.Position;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangVirtualPsiElementStubForUsages extends FakePsiElement {

  @NotNull
  private final PsiFile myFile;
  @Nullable
  private final String myPresentation;
  @NotNull
  private final RangeMarker myRange;
  private final int myAttributes;

  public ClangVirtualPsiElementStubForUsages(@NotNull ClangFoundUsage usage,
                                             @NotNull PsiFile file,
                                             @NotNull Document doc,
                                             @Nullable String presentation) {
    myFile = file;
    myPresentation = presentation;

    Position start = usage.getLocation().getRange().getStart();
    Position end = usage.getLocation().getRange().getEnd();
    myRange = doc.createRangeMarker(doc.getLineStartOffset(start.getLine()) + start.getCharacter(),
                                    doc.getLineStartOffset(end.getLine()) + end.getCharacter());

    myAttributes = usage.getAttributes();
  }

  @Override
  @NotNull
  public PsiFile getContainingFile() {
    return myFile;
  }

  @Override
  @Nullable
  public PsiElement getParent() {
    return null;
  }

  @Override
  public PsiManager getManager() {
    return myFile.getManager();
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

  /**
   * The marker becomes invalid when edits remove its text. The element then reports itself invalid
   * even if the file is still valid.
   */
  @Override
  public boolean isValid() {
    return myFile.isValid() && myRange.isValid();
  }

  public int getAttributes() {
    return myAttributes;
  }
}
