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

  /** Runs the task once the Messages tool window exists. */
  public void runWhenInitialized(@NotNull Runnable runnable) {
    toolWindow();
    runnable.run();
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
// Stand-in for the host platform's MessageView: the project's Messages tool window, whose tabs show tool output.
package com.intellij.ui.content;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowId;
import com.intellij.openapi.wm.ToolWindowManager;
import org.jetbrains.annotations.NotNull;

public interface MessageView {
  Service SERVICE = new Service();

  @NotNull ContentManager getContentManager();

  /** Runs the code once the tool window is set up; it is at once here. */
  void runWhenInitialized(@NotNull Runnable runnable);

  /** Finds the project's message view. */
  final class Service {
    private static final Key<MessageView> KEY = Key.create("MessageView");

    public @NotNull MessageView getInstance(@NotNull Project project) {
      MessageView view = project.getUserData(KEY);
      if (view == null) {
        ContentManager own = new ContentManager() {
          private final java.util.List<Content> myContents = new java.util.ArrayList<>();

          @Override
          public void addContent(@NotNull Content content) {
            myContents.add(content);
          }

          @Override
          public @NotNull java.util.List<Content> getContentsList() {
            return java.util.List.copyOf(myContents);
          }

          @Override
          public Content findContent(String displayName) {
            return myContents.stream().filter(c -> java.util.Objects.equals(c.getDisplayName(), displayName)).findFirst().orElse(null);
          }

          @Override
          public void removeAllContents(boolean dispose) {
            myContents.clear();
          }

          @Override
          public boolean removeContent(@NotNull Content content, boolean dispose) {
            return myContents.remove(content);
          }
        };
        view = new MessageView() {
          /** The Messages tool window's tabs where one is registered, else tabs of its own. */
          @Override
          public @NotNull ContentManager getContentManager() {
            ToolWindow window = ToolWindowManager.getInstance(project).getToolWindow(ToolWindowId.MESSAGES_WINDOW);
            return window != null ? window.getContentManager() : own;
          }

          @Override
          public void runWhenInitialized(@NotNull Runnable runnable) {
            runnable.run();
          }
        };
        project.putUserData(KEY, view);
      }
      return view;
    }
  }
}
