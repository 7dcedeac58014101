// Stand-in for the host platform's ToolWindowManager: no tool windows are open without a UI.
package com.intellij.openapi.wm;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import javax.swing.event.HyperlinkListener;

@Service(Service.Level.PROJECT)
public final class ToolWindowManager {
  public static @NotNull ToolWindowManager getInstance(@NotNull Project project) {
    return project.getService(ToolWindowManager.class);
  }

  public @Nullable ToolWindow getToolWindow(@Nullable String id) {
    return null;
  }

  public void notifyByBalloon(@NotNull String toolWindowId, @NotNull MessageType type, @NotNull String htmlBody, @Nullable Icon icon,
                              @Nullable HyperlinkListener listener) {
  }
}
