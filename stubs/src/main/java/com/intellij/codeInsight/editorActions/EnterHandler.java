// Stand-in for the host platform's EnterHandler: the editor's Enter handling; here only the language it works in.
package com.intellij.codeInsight.editorActions;

import com.intellij.lang.Language;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EnterHandler {
  private EnterHandler() {
  }

  /** The language of the file the context holds, or null without one. */
  public static @Nullable Language getLanguage(@NotNull DataContext dataContext) {
    PsiFile file = CommonDataKeys.PSI_FILE.getData(dataContext);
    return file == null ? null : file.getLanguage();
  }
}
