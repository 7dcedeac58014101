// Stand-in for the host platform's IndentStatusBarUIContributor: shows the indent options of a file in the status bar.
package com.intellij.psi.codeStyle;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.modifier.CodeStyleStatusBarUIContributor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class IndentStatusBarUIContributor implements CodeStyleStatusBarUIContributor {
  private final CommonCodeStyleSettings.IndentOptions myIndentOptions;

  public IndentStatusBarUIContributor(CommonCodeStyleSettings.IndentOptions options) {
    myIndentOptions = options;
  }

  public CommonCodeStyleSettings.IndentOptions getIndentOptions() {
    return myIndentOptions;
  }

  @Override
  public @Nullable String getActionGroupTitle() {
    return "Indent";
  }

  /** The indent as the status bar shows it: "Tab" or "N spaces". */
  @Override
  public @NotNull String getStatusText(@NotNull PsiFile psiFile) {
    return myIndentOptions.USE_TAB_CHARACTER ? "Tab" : myIndentOptions.INDENT_SIZE + " spaces";
  }

  @Override
  public @Nullable String getHint() {
    return null;
  }

  @Override
  public @Nullable AnAction createDisableAction(@NotNull Project project) {
    return null;
  }

  public boolean isShowFileIndentOptionsEnabled() {
    return true;
  }
}
