// Stand-in for the host platform's AutoPopupController: schedules the completion popup in an editor.
package com.intellij.codeInsight;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class AutoPopupController {
  public static @NotNull AutoPopupController getInstance(@NotNull Project project) {
    return new AutoPopupController();
  }

  /** A running IDE shows the completion popup here; there is no popup to show. */
  public void scheduleAutoPopup(@NotNull Editor editor) {
  }
}
