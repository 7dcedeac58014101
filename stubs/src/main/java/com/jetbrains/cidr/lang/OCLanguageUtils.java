// Stand-in for the C/C++ language engine's OCLanguageUtils: the OCFile behind a PsiFile.
package com.jetbrains.cidr.lang;

import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.psi.OCFile;
import org.jetbrains.annotations.Nullable;

public final class OCLanguageUtils {
  public static @Nullable OCFile asOCFile(@Nullable PsiFile file) {
    return file instanceof OCFile ocFile ? ocFile : null;
  }

  public static @Nullable OCFile tryGetOCFile(@Nullable PsiFile file) {
    return asOCFile(file);
  }

  public static @org.jetbrains.annotations.NotNull com.intellij.lang.Language getConfigLanguage() {
    return OCLanguage.getInstance();
  }

  /** Whether the C-family support handles the file: it is a C-family file. */
  public static boolean isSupported(@Nullable PsiFile file) {
    return file instanceof OCFile;
  }

  /** Whether the C-family support handles the file: its file type is the C-family one. */
  public static boolean isSupported(@org.jetbrains.annotations.NotNull com.intellij.openapi.vfs.VirtualFile file) {
    return !file.isDirectory() && file.getFileType() instanceof OCFileType;
  }
}
