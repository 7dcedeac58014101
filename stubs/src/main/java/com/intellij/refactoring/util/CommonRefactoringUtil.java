// Stand-in for the host platform's CommonRefactoringUtil: reports why a refactoring cannot run (logged here, no hint popup).
package com.intellij.refactoring.util;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CommonRefactoringUtil {
  private static final Logger LOG = Logger.getInstance(CommonRefactoringUtil.class);

  private CommonRefactoringUtil() {
  }

  public static void showErrorHint(@NotNull Project project, @Nullable Editor editor, @NotNull String message,
                                   @NotNull String title, @Nullable String helpId) {
    LOG.warn(title + ": " + message);
  }
}
