// Stand-in for the host platform's HighlightInfoHolder: collects the highlights made for one file.
package com.intellij.codeInsight.daemon.impl.analysis;

import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl;
import com.intellij.lang.annotation.AnnotationSession;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public class HighlightInfoHolder extends AnnotationHolderImpl {
  private final PsiFile myContextFile;

  public HighlightInfoHolder(@NotNull PsiFile contextFile) {
    super(new AnnotationSession(contextFile));
    myContextFile = contextFile;
  }

  public @NotNull PsiFile getContextFile() {
    return myContextFile;
  }
}
