// Stand-in for the host platform's AnnotationSession: the file one highlighting pass runs over.
package com.intellij.lang.annotation;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public class AnnotationSession {
  private final PsiFile myFile;

  public AnnotationSession(@NotNull PsiFile file) {
    myFile = file;
  }

  public @NotNull PsiFile getFile() {
    return myFile;
  }
}
