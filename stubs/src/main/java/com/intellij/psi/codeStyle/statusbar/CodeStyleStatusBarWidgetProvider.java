// Stand-in for the host platform's CodeStyleStatusBarWidgetProvider: the widget's default "configure indents" action.
package com.intellij.psi.codeStyle.statusbar;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public final class CodeStyleStatusBarWidgetProvider {
  public static @NotNull AnAction createDefaultIndentConfigureAction(@NotNull PsiFile psiFile) {
    return DumbAwareAction.create("Configure Indents for " + psiFile.getName(), e -> { });
  }
}
