// Stand-in for the host platform's LocalInspectionToolSession: one inspection pass over a file.
package com.intellij.codeInspection;

import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public class LocalInspectionToolSession extends UserDataHolderBase {
  private final PsiFile myFile;

  public LocalInspectionToolSession(@org.jetbrains.annotations.Nullable PsiFile file) {
    myFile = file;
  }

  public PsiFile getFile() {
    return myFile;
  }
}
