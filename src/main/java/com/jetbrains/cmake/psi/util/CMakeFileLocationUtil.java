package com.jetbrains.cmake.psi.util;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells where an element is: its file and, when the file has a document, the line (counted from 1).
 */
public final class CMakeFileLocationUtil {
  private CMakeFileLocationUtil() {
  }

  /**
   * "CMakeLists.txt:12", or with fullPath the file's path instead of its name; null outside a file.
   */
  public static @Nullable String getLocationInFile(@NotNull PsiElement element, boolean fullPath) {
    final PsiFile file = element.getContainingFile();
    if (file == null) {
      return null;
    }
    final VirtualFile virtualFile = file.getVirtualFile();
    final String fileText = fullPath && virtualFile != null ? virtualFile.getPath() : file.getName();
    final Document document = PsiDocumentManager.getInstance(element.getProject()).getDocument(file);
    if (document == null) {
      return fileText;
    }
    return fileText + ":" + (document.getLineNumber(element.getTextRange().getStartOffset()) + 1);
  }
}
