// Stand-in for the host platform's InjectedFileViewProvider: the view of a file injected into another file's text.
package com.intellij.psi.impl.source.tree.injected;

import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public interface InjectedFileViewProvider extends FileViewProvider {
  /** Makes the file the one this provider hands out. */
  void forceCachedPsi(@NotNull PsiFile psiFile);
}
