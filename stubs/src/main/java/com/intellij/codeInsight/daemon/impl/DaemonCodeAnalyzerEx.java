// Stand-in for the host platform's DaemonCodeAnalyzerEx: one per project; restart requests are only counted.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.util.concurrent.atomic.AtomicInteger;

public class DaemonCodeAnalyzerEx extends DaemonCodeAnalyzer {
  private static final Key<DaemonCodeAnalyzerEx> INSTANCE = Key.create("DaemonCodeAnalyzerEx");
  private final AtomicInteger myRestarts = new AtomicInteger();

  public static synchronized @NotNull DaemonCodeAnalyzerEx getInstanceEx(@NotNull Project project) {
    DaemonCodeAnalyzerEx analyzer = project.getUserData(INSTANCE);
    if (analyzer == null) {
      analyzer = new DaemonCodeAnalyzerEx();
      project.putUserData(INSTANCE, analyzer);
    }
    return analyzer;
  }

  @Override
  public void restart() {
    myRestarts.incrementAndGet();
  }

  @Override
  public void restart(@NotNull PsiFile file) {
    myRestarts.incrementAndGet();
  }

  /** How many restarts were requested. */
  public int getRestartCount() {
    return myRestarts.get();
  }

  /** Hands the highlights on the document that meet the severity and overlap the range to the processor, until it returns false. */
  public static boolean processHighlights(@NotNull com.intellij.openapi.editor.Document document, @NotNull Project project,
                                          @org.jetbrains.annotations.Nullable com.intellij.lang.annotation.HighlightSeverity minSeverity,
                                          int startOffset, int endOffset, @NotNull com.intellij.util.Processor<? super HighlightInfo> processor) {
    for (HighlightInfo info : UpdateHighlightersUtil.getAllHighlights(document)) {
      if (minSeverity != null && info.getSeverity() != null && info.getSeverity().compareTo(minSeverity) < 0) continue;
      if (info.getEndOffset() < startOffset || info.getStartOffset() > endOffset) continue;
      if (!processor.process(info)) return false;
    }
    return true;
  }

  /** Restarts the file's highlighting for the given reason; the reason is not kept here. */
  public void restart(@NotNull PsiFile file, @NotNull Object reason) {
    restart(file);
  }
}
