// Stand-in for the host platform's ToolWindowManager: the tool windows registered in a project
// (none are, without a frame).
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.ui.MessageType;
import javax.swing.Icon;
import javax.swing.event.HyperlinkListener;

public class ToolWindowManager {
  private static final Key<ToolWindowManager> KEY = Key.create("ToolWindowManager");

  private final Map<String, ToolWindow> toolWindows = new ConcurrentHashMap<>();

  public static @NotNull ToolWindowManager getInstance(@NotNull Project project) {
    synchronized (KEY) {
      ToolWindowManager manager = project.getUserData(KEY);
      if (manager == null) {
        manager = new ToolWindowManager();
        project.putUserData(KEY, manager);
      }
      return manager;
    }
  }

  public @Nullable ToolWindow getToolWindow(@Nullable String id) {
    return id == null ? null : toolWindows.get(id);
  }

  public void registerToolWindow(@NotNull ToolWindow toolWindow) {
    toolWindows.put(toolWindow.getId(), toolWindow);
  }

  /** Registers a new tool window under the id and returns it; the stand-in has no frame side to dock it at. */
  public @NotNull ToolWindow registerToolWindow(@NotNull String id, boolean canCloseContent, @NotNull ToolWindowAnchor anchor) {
    ToolWindow toolWindow = new com.intellij.openapi.wm.impl.ToolWindowImpl(id);
    registerToolWindow(toolWindow);
    return toolWindow;
  }

  public void notifyByBalloon(@NotNull String toolWindowId, @NotNull MessageType type, @NotNull String htmlBody) {
    notifyByBalloon(toolWindowId, type, htmlBody, null, null);
  }

  public void notifyByBalloon(@NotNull String toolWindowId, @NotNull MessageType type, @NotNull String htmlBody, @Nullable Icon icon,
                              @Nullable HyperlinkListener listener) {
  }
}
