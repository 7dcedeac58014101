// Stand-in for the host platform's FilenameIndex: the index of file names, which no running IDE
// builds here, so it finds nothing.
package com.intellij.psi.search;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;

public final class FilenameIndex {
  private FilenameIndex() {
  }

  public static boolean processFilesByName(@NotNull String name,
                                           boolean caseSensitively,
                                           @NotNull GlobalSearchScope scope,
                                           @NotNull Processor<? super VirtualFile> processor) {
    return true;
  }

  /** The PSI files of that name in the scope; without the file index none are found. */
  public static com.intellij.psi.PsiFile @org.jetbrains.annotations.NotNull [] getFilesByName(@org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project, @org.jetbrains.annotations.NotNull String name,
                                                                 @org.jetbrains.annotations.NotNull GlobalSearchScope scope) {
    return com.intellij.psi.PsiFile.EMPTY_ARRAY;
  }
}
