// Stand-in for the C/C++ language engine's file-wide highlighter extension: a check over a whole file giving one file-level highlight; the engine's highlighting pass runs every registered one.
package com.jetbrains.cidr.lang.daemon;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FileWideHighlighter {
  ExtensionPointName<FileWideHighlighter> EP_NAME = new ExtensionPointName<>("cidr.lang.fileWideHighlighter");

  @Nullable HighlightInfo annotate(@NotNull Project project, @NotNull PsiFile file, @NotNull ProgressIndicator progress);
}
