// Stand-in for the host platform's FormattingDocumentModelImpl: the formatting view of a file's document.
package com.intellij.psi.formatter;

import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public class FormattingDocumentModelImpl {
  private final Document myDocument;

  public FormattingDocumentModelImpl(@NotNull Document document) {
    myDocument = document;
  }

  /** The model of the file's document, as the document manager holds it. */
  public static @NotNull FormattingDocumentModelImpl createOn(@NotNull PsiFile file) {
    return new FormattingDocumentModelImpl(PsiDocumentManager.getInstance(file.getProject()).getDocument(file));
  }

  public @NotNull Document getDocument() {
    return myDocument;
  }
}
