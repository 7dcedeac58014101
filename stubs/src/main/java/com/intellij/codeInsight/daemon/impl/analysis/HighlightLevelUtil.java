// Stand-in for the host platform's HighlightLevelUtil: sets how much of a file the daemon highlights (kept on the file).
package com.intellij.codeInsight.daemon.impl.analysis;

import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public final class HighlightLevelUtil {
  public static final Key<FileHighlightingSetting> ROOT_HIGHLIGHTING = Key.create("HighlightLevelUtil.ROOT_HIGHLIGHTING");

  private HighlightLevelUtil() {
  }

  public static void forceRootHighlighting(@NotNull PsiElement root, @NotNull FileHighlightingSetting level) {
    root.putUserData(ROOT_HIGHLIGHTING, level);
  }
}
