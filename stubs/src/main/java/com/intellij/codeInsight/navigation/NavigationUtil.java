// Stand-in for the host platform's NavigationUtil: opens the file of an element in an editor.
package com.intellij.codeInsight.navigation;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public final class NavigationUtil {
  private NavigationUtil() {
  }

  /** Opens the element's file in an editor; false when the element has no file. */
  public static boolean activateFileWithPsiElement(@NotNull PsiElement element) {
    PsiFile file = element instanceof PsiFile ? (PsiFile)element : element.getContainingFile();
    VirtualFile virtualFile = file == null ? null : file.getVirtualFile();
    if (virtualFile == null) return false;
    FileEditorManager.getInstance(element.getProject()).openFile(virtualFile, true);
    return true;
  }
}
