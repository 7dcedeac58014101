// Stand-in for the host platform's EditorNotifications: the banners over open editors (no editors are open here).
package com.intellij.ui;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class EditorNotifications {
  private EditorNotifications() {
  }

  public static @NotNull EditorNotifications getInstance(@NotNull Project project) {
    return new EditorNotifications();
  }

  public void updateAllNotifications() {
  }
}
