// Stand-in for the host platform's MessageView: the project's Messages tool window, registered when first asked for.
package com.intellij.ui.content;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowId;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.impl.ToolWindowImpl;
import org.jetbrains.annotations.NotNull;

public final class MessageView {
  private final Project myProject;

  private MessageView(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull MessageView getInstance(@NotNull Project project) {
    return new MessageView(project);
  }

  public static final class SERVICE {
    public static @NotNull MessageView getInstance(@NotNull Project project) {
      return MessageView.getInstance(project);
    }
  }

  public @NotNull ContentManager getContentManager() {
    return toolWindow().getContentManager();
  }

  /** Runs the task on the event thread once the Messages tool window exists. */
  public void runWhenInitialized(@NotNull Runnable runnable) {
    toolWindow();
    com.intellij.openapi.application.ApplicationManager.getApplication().invokeLater(runnable);
  }

  /** Returns once the Messages tool window exists. */
  public void awaitInitialized() {
    toolWindow();
  }

  private @NotNull ToolWindow toolWindow() {
    ToolWindowManager manager = ToolWindowManager.getInstance(myProject);
    synchronized (manager) {
      ToolWindow window = manager.getToolWindow(ToolWindowId.MESSAGES_WINDOW);
      if (window == null) {
        window = new ToolWindowImpl(ToolWindowId.MESSAGES_WINDOW);
        manager.registerToolWindow(window);
      }
      return window;
    }
  }
}
