// Stand-in for the host platform's DaemonCodeAnalyzer: the background highlighting of open files. Nothing is highlighted here; restarts are counted.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public abstract class DaemonCodeAnalyzer {
  public static @NotNull DaemonCodeAnalyzer getInstance(@NotNull Project project) {
    return com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx.getInstanceEx(project);
  }

  public abstract void restart();

  public abstract void restart(@NotNull PsiFile file);
}
