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

  /** Marks a document that is not a file's but is highlighted like one, with the project it belongs to. */
  public static final com.intellij.openapi.util.Key<com.intellij.openapi.project.Project> INTERACTIVE_NON_PHYSICAL_DOCUMENT =
    com.intellij.openapi.util.Key.create("DaemonCodeAnalyzer.INTERACTIVE_NON_PHYSICAL_DOCUMENT");
}
