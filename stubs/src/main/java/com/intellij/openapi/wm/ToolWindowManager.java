// Stand-in for the host platform's ToolWindowManager: the tool windows registered in a project, those the plugin
// descriptor registers (toolWindow) made through their factory when first asked for, and the balloons shown over them.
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
  private Project project;

  public static @NotNull ToolWindowManager getInstance(@NotNull Project project) {
    synchronized (KEY) {
      ToolWindowManager manager = project.getUserData(KEY);
      if (manager == null) {
        manager = new ToolWindowManager();
        manager.project = project;
        // the host's own coverage plug-in registers its Coverage window in every project
        manager.registerToolWindow(new com.intellij.openapi.wm.impl.ToolWindowImpl("Coverage"));
        project.putUserData(KEY, manager);
      }
      return manager;
    }
  }

  public @Nullable ToolWindow getToolWindow(@Nullable String id) {
    if (id == null) return null;
    ToolWindow registered = toolWindows.get(id);
    if (registered != null || project == null) return registered;
    for (var entry : com.intellij.ide.plugins.PluginDescriptorLoader.loaded().extensions()) {
      if (!entry.extensionPoint().equals("com.intellij.toolWindow") || !id.equals(entry.attributes().get("id"))) continue;
      // as the host registers the descriptor's tool window: the factory's init, then whether it is available
      ToolWindowFactory factory = (ToolWindowFactory)com.intellij.openapi.extensions.impl.ExtensionsAreaImpl.getInstance().createExtension(entry);
      synchronized (this) {
        if (toolWindows.containsKey(id)) return toolWindows.get(id);
        ToolWindow toolWindow = new com.intellij.openapi.wm.impl.ToolWindowImpl(project, id, factory);
        registerToolWindow(toolWindow);
        factory.init(toolWindow);
        toolWindow.setAvailable(factory.shouldBeAvailable(project));
        return toolWindow;
      }
    }
    return null;
  }

  /** The ids of the tool windows registered so far. */
  public @NotNull java.util.Set<String> getToolWindowIdSet() {
    return java.util.Set.copyOf(toolWindows.keySet());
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
    balloons.add(Map.entry(toolWindowId, htmlBody));
  }

  private final java.util.List<Map.Entry<String, String>> balloons = new java.util.concurrent.CopyOnWriteArrayList<>();

  /** The balloons shown over the tool windows' buttons, in order: the window's id and the balloon's HTML text. */
  public @NotNull java.util.List<Map.Entry<String, String>> getBalloons() {
    return balloons;
  }
}
