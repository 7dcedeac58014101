// Stand-in for the host platform's TransientCodeStyleSettings: code style settings computed for one file.
package com.intellij.psi.codeStyle.modifier;

import com.intellij.lang.Language;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TransientCodeStyleSettings extends CodeStyleSettings {
  private final PsiFile psiFile;

  public TransientCodeStyleSettings(@Nullable PsiFile psiFile) {
    this.psiFile = psiFile;
  }

  public @Nullable PsiFile getPsiFile() {
    return psiFile;
  }

  public @NotNull CommonCodeStyleSettings.IndentOptions getLanguageIndentOptions(@Nullable Language language) {
    return getIndentOptions();
  }

  private final java.util.List<Object> myDependencies = new java.util.ArrayList<>();

  /** A tracker or object whose change makes these settings stale. */
  public void addDependency(@NotNull com.intellij.openapi.util.ModificationTracker tracker) {
    myDependencies.add(tracker);
  }
}
