// Stand-in for the host platform's FileViewProvider: the link between a virtual file and its syntax trees.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public interface FileViewProvider {
  @NotNull PsiManager getManager();

  @NotNull VirtualFile getVirtualFile();

  /** The syntax tree of the file in the language; none is built here. */
  default @org.jetbrains.annotations.Nullable PsiFile getPsi(@NotNull com.intellij.lang.Language target) {
    return null;
  }

  /** The document of the file, as the file document manager reads it. */
  /** The document of the file. */
  default @org.jetbrains.annotations.Nullable com.intellij.openapi.editor.Document getDocument() {
    return com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(getVirtualFile());
  }
}
