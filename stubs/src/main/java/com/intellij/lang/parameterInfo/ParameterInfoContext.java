// Stand-in for the host platform's ParameterInfoContext: where parameter info is asked for, the file and caret offset.
package com.intellij.lang.parameterInfo;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public interface ParameterInfoContext {
  @NotNull Project getProject();

  @NotNull PsiFile getFile();

  int getOffset();
}
