/*
 * Presents one usage found through a language-server location as a fake PSI element tied to a
 * file, so IDE code that expects a PsiElement can display it and navigate to it. The file, project
 * and validity come from the wrapped PsiFile, and the text range is recomputed on each call from
 * the usage's start and end positions against the given document.
 */
package com.jetbrains.cidr.lang.daemon.clang.usages;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.FakePsiElement;

import org.eclipse.lsp4j.Position;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangVirtualPsiElementStubForUsages extends FakePsiElement {
  @NotNull private ClangFoundUsage myUsage;
  @NotNull private com.intellij.openapi.editor.Document myDocument;
  @NotNull private PsiFile myFile;
  private String myPresentation;

  public ClangVirtualPsiElementStubForUsages(@NotNull ClangFoundUsage usage, @NotNull PsiFile file, @NotNull Document doc, String presentation) {
    myUsage = usage;
    myFile = file;
    myDocument = doc;
    myPresentation = presentation;
  }

  public PsiFile getContainingFile() {
    return myFile;
  }

  public PsiElement getParent() {
    return null;
  }

  /**
   * Turns a line/character position into a document offset by adding the character index to the
   * line's start offset, e.g. a line starting at offset 40 with character 5 gives 45.
   */
  private int getOffset(Position pos) {
    return myDocument.getLineStartOffset(pos.getLine()) + pos.getCharacter();
  }

  private int getStartOffset() {
    return getOffset(myUsage.getLocation().getRange().getStart());
  }

  private int getEndOffset() {
    return getOffset(myUsage.getLocation().getRange().getEnd());
  }

  @NotNull
  public Project getProject() {
    return myFile.getProject();
  }
  public int getTextOffset() { return getStartOffset();}
  @Nullable
  public TextRange getTextRange() { return new TextRange(getStartOffset(), getEndOffset());}

  public String getPresentableText() {
    return myPresentation;
  }

  public boolean isValid() {
    return myFile.isValid();
  }
}
